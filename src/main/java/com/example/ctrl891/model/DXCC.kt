/*
 * Immutable record holding one DXCC entry's name, numeric fields, coordinates and prefix list.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

/**
 * Decoding with kotlinx.serialization accepts input without code and leaves it null.
 */
@Serializable
data class DXCC(
    val name: String,
    val cq: Int,
    val itu: Int,
    val ca: String,
    val lat: Double,
    val long: Double,
    val gmt: Double,
    val prefix: List<String>,
    val code: String? = null
)
