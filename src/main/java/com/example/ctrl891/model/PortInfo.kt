/*
 * Names, path, location and description of one port.
 */
package com.example.ctrl891.model

data class PortInfo(
    val systemPortName: String,
    val systemPortPath: String,
    val portLocation: String,
    val portDescription: String,
    val descriptivePortName: String,
)
