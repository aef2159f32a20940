/*
 * Battery reset input whose capacityTotal defaults to null when it is left out.
 */
package com.example.ctrl891.model

data class BatteryResetCmd(val capacityTotal: Int? = null)
