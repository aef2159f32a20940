/*
 * Defines a serializable value record whose start and end default to null when absent.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class FE(
    val freq: String, val name: String, val type: String, val descr: String,
    val freq2: String, val start: Double? = null, val end: Double? = null
)
