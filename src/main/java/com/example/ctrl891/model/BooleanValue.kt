/*
 * Boolean CAT value that is keyed by its id instead of its class name.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class BooleanValue(val id: String, val enabled: Boolean) : CatCommand() {
    override val cmd: String get() = id
}
