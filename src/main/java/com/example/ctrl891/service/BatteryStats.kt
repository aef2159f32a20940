/*
 * Serializable snapshot of battery timestamp, total and used capacity, and uptimes.
 */
package com.example.ctrl891.service

import kotlinx.serialization.Serializable

@Serializable
data class BatteryStats(
    var timestamp: Long,
    var capacityTotal: Int,
    var capacityUsed: Int,
    var uptime: Long,
    var uptimeTx: Long
)
