/*
 * Port name, connection and reconnect flags, and the build number.
 */
package com.example.ctrl891.model

data class StateInfo(
    val comPortName: String?,
    val connected: Boolean,
    val reconnect: Boolean,
    val buildNr: String,
)
