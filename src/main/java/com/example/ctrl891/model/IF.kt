/*
 * Frequency answer keyed by id. CatHook uses that id to pick out the INFORMATION record.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class IF(
    val id: String,
    val freq: Int,
    val transceive: String,
    val shift: Boolean,
    val clarDirection: Int,
) : CatCommand() {
    override val cmd: String get() = id
}
