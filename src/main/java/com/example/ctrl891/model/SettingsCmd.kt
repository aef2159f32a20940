/*
 * Port name and reconnect flag, each optional and null by default.
 */
package com.example.ctrl891.model

data class SettingsCmd(
    val systemPortName: String? = null,
    val reconnect: Boolean? = null,
)
