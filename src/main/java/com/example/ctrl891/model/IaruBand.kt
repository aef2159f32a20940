/*
 * Serializable named range from start to end that holds a mutable list of entries.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class IaruBand(
    val id: String,
    val start: Int,
    val end: Int,
    val name: String,
    val entries: MutableList<IaruEntry>
)
