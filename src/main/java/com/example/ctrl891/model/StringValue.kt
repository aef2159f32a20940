/*
 * String CAT value keyed by its id, as CatParser sets it.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class StringValue(val id: String, val value: String) : CatCommand() {
    override val cmd: String get() = id
}
