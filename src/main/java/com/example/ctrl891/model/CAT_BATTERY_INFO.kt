/*
 * Battery usage report keyed by its class name. The remaining percentage and both uptime strings
 * are nullable, so readers must handle their absence.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class CAT_BATTERY_INFO(
    val timestamp: Long,
    val capacityTotal: Int,
    val capacityUsed: Int,
    val capacityUsedTx: Int,
    val uptime: Long,
    val uptimeTx: Long,
    val percentageRemaining: Int?,
    val uptimeString: String?,
    val uptimeTxString: String?,
) : CatCommand()
