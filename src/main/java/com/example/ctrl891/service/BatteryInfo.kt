/*
 * Mutable, serializable record of battery capacity and uptime counters, with three optional fields
 * left null unless set.
 */
package com.example.ctrl891.service

import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be left out of input being decoded.
 */
@Serializable
data class BatteryInfo (
    var timestamp: Long,
    var capacityTotal: Int,
    var capacityUsed: Int,
    var capacityUsedTx: Int,
    var uptime: Long,
    var uptimeTx: Long,
    var percentageRemaining: Int? = null,
    var uptimeString: String? = null,
    var uptimeTxString: String? = null
)
