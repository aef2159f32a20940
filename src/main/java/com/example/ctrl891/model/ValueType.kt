/*
 * Value kinds that CatParser uses to choose how the rest of each line is converted.
 */
package com.example.ctrl891.model

enum class ValueType {
    CUSTOM,
    INT_MAPPED,
    INT_MAPPED_INT,
    BOOL,
    BOOL_INVERSE,
    STRING,
    INT,
    NONE,
    MENU,
}
