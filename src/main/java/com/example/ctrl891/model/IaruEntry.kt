/*
 * Serializable start-to-end record with bandwidth, mode and text held as strings.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class IaruEntry(
    val start: Int,
    val end: Int,
    val bandwidth: String,
    val mode: String,
    val text: String
)
