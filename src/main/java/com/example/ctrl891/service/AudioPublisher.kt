/*
 * Accepts one chunk of audio bytes to publish.
 */
package com.example.ctrl891.service

interface AudioPublisher {
    fun publish(t: ByteArray)
}
