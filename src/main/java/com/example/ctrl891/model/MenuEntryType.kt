/*
 * Distinguishes the two menu entry kinds, NOMINAL and RANGE.
 */
package com.example.ctrl891.model

enum class MenuEntryType {
    NOMINAL,
    RANGE,
}
