/*
 * Builds the 44-byte little-endian header that comes before PCM data in a wave file. It writes the
 * header to the stream it is given.
 */
package com.example.ctrl891.util

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

// 44-byte RIFF header of a PCM wave file
class WaveHeader(
    val format: Short,
    val channels: Short,
    val sampleRate: Int,
    val bitsPerSample: Short,
    val numBytes: Int,
) {
    fun write(os: OutputStream?) {
        // Bytes per sample frame. For example, 2 channels of 16 bits give 4, so 44100 Hz yields a
        // byte rate of 176400.
        val blockAlign = channels * bitsPerSample / 8
        val b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own 8 bytes: 36 remaining header bytes plus
        // numBytes of data.
        b.put("RIFF".toByteArray()).putInt(36 + numBytes).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(format).putShort(channels)
        b.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort(blockAlign.toShort()).putShort(bitsPerSample)
        b.put("data".toByteArray()).putInt(numBytes)
        // A null stream makes this a no-op.
        os?.write(b.array())
    }
}
