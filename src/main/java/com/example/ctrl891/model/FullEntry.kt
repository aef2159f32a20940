/*
 * Serializable entry description that requires id, name, type and digits. Every other field
 * defaults to null, so decoding accepts input that lacks those fields.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class FullEntry(
    val id: String,
    val name: String,
    val type: String,
    val digits: Int,
    val min: Int? = null,
    val max: Int? = null,
    val unit: String? = null,
    val decimal: Boolean? = null,
    val filter: Boolean? = null,
    val values: List<KeyValue>? = null,
    val interval: Boolean? = null,
    val default: String? = null,
    val step: Int? = null,
)
