/*
 * Serializable record pairing an integer key with a string value.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class KeyValue(
    val key: Int,
    val value: String
)
