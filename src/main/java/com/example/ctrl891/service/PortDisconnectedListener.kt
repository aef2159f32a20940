/*
 * Declares interest in jSerialComm port-disconnect events only. getListeningEvents returns that
 * single event mask, and serialEvent receives events and checks their type against the same
 * constant.
 */
package com.example.ctrl891.service

import com.fazecast.jSerialComm.SerialPort
import com.fazecast.jSerialComm.SerialPortDataListener
import com.fazecast.jSerialComm.SerialPortEvent
import mu.KotlinLogging

class PortDisconnectedListener: SerialPortDataListener {
    private val logger = KotlinLogging.logger {}

    override fun getListeningEvents(): Int {
        return SerialPort.LISTENING_EVENT_PORT_DISCONNECTED
    }

    override fun serialEvent(event: SerialPortEvent) {
        if (event.eventType == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
        }
    }
}
