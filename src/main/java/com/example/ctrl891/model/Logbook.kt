/*
 * Serializable snapshot holding a creation time and its log entries.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class Logbook(
    val created: Long,
    val entries: List<LogEntry>
) {
    companion object
}
