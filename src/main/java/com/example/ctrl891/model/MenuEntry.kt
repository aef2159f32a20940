/*
 * Shared id, name and kind of the sealed menu entry variants.
 */
package com.example.ctrl891.model

sealed interface MenuEntry {
    val etype: MenuEntryType
    val id: String
    val name: String
}
