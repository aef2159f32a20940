/*
 * Integer CAT value keyed by its id. For MENU lines, the id is the code followed by the item
 * number.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class IntValue(val id: String, val value: Int) : CatCommand() {
    override val cmd: String get() = id
}
