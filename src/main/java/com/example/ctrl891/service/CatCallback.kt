package com.example.ctrl891.service

// what the serial port reports to the CAT logic
interface CatCallback {
    fun connectionState(connected: Boolean, identified: Boolean = false)
    fun processCatIn(x: List<String>)
}
