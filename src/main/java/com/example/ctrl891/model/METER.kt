/*
 * Meter reading with a nullable meterType and a raw integer value.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class METER(
    val meterType: METER_TYPE?,
    val value: Int,
) : CatCommand()
