/*
 * Receives one integer statistic about audio.
 */
package com.example.ctrl891.service

interface AudioStatsCallback {
    fun sendStats(number: Int)
}
