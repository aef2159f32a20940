package com.example.ctrl891.service

import com.fazecast.jSerialComm.SerialPortDataListener
import com.fazecast.jSerialComm.SerialPortEvent
import mu.KotlinLogging

class SerialPortDataListener1: SerialPortDataListener {
    private val logger = KotlinLogging.logger {}

    override fun getListeningEvents(): Int {
        return 268435456
    }

    override fun serialEvent(event: SerialPortEvent) {
        if (event.eventType == 268435456) {
        }
    }
}
