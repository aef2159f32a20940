/*
 * Streams a WAV file from the audio directory to AudioPublisher in chunks sized to play back in
 * real time, on a single scheduled thread, and lists the files found there. Starting playback
 * cancels any stream in progress. It then reads the whole file, header included, into memory. It
 * schedules a task that publishes one chunk per tick and cancels its own schedule once the chunks
 * run out. isPlaying stays true until that happens.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.AudioFile
import mu.KotlinLogging
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class WavPlayer(val publisher: AudioPublisher) {

    private val logger = KotlinLogging.logger {}

    val audioDirectory = "audio"

    val dataPerSecond = 44100 * 1 * 2 // 88.2 kB/s (16 bit data rate)
    val ratePerSecond = 10 // send every .1 second

    val executor = Executors.newScheduledThreadPool(1)

    var waveFilePublishScheduler: ScheduledFuture<*>? = null

    fun feedTest() {
        val filename = "output.wav"
        startPublishWaveFile(filename)
    }

    @Synchronized
    fun startPublishWaveFile(filename: String) {
        stopPublishWaveFile()
        val data = File(audioDirectory, filename).readBytes()
        // 8820-byte chunks every 10 * 10 = 100 ms make ten per second, the 88200 bytes/s of
        // dataPerSecond; the last chunk may be shorter.
        val chunksize = dataPerSecond / ratePerSecond
        val d = data.asList().chunked(chunksize)
        val total = d.size
        var count = 0
        val i = d.iterator()
        val sendChunk = Runnable {
            if (i.hasNext()) {
                val el = i.next()
                logger.info("send ${el.size} (${count++}/$total)")
                publisher.publish(el.toByteArray())
            } else {
                logger.info("no data")
                stopPublishWaveFile()
            }
        }
        waveFilePublishScheduler = executor.scheduleAtFixedRate(sendChunk, 0, 10 * ratePerSecond.toLong(), TimeUnit.MILLISECONDS)
        logger.info("scheduler started")
    }

    @Synchronized
    fun stopPublishWaveFile() {
        if (waveFilePublishScheduler != null) {
            // cancel(false) lets a chunk that is being sent finish.
            waveFilePublishScheduler?.cancel(false)
            waveFilePublishScheduler = null
        }
    }

    @Synchronized
    fun isPlaying(): Boolean {
        return waveFilePublishScheduler != null
    }

    fun listWave(): List<AudioFile> {
        val d = File(audioDirectory)
        // A missing directory gives an empty list; the suffix test is case-sensitive and needs no
        // dot.
        val l = (d.listFiles() ?: arrayOf()).filter { it.isFile && it.name.endsWith("wav") }
        return l.map { AudioFile(it.name, it.length(), it.lastModified(), null)}
    }
}
