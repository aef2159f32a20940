/*
 * Serializable record of one log entry, a Long timestamp plus nine string fields, so even freq and
 * tx_pwr are stored as text.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class LogEntry(
    val timestamp: Long,
    val call: String,
    val mode: String,
    val band: String,
    val freq: String,
    val rst_sent: String,
    val rst_rcvd: String,
    val comment: String,
    val name: String,
    val tx_pwr: String,
)
