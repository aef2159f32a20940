/*
 * Builds one AudioSystem from the configured device properties on first use and shares the bounded
 * blockingQueue with it. A daemon thread drains that queue and emits each chunk through the
 * injected Reactor sink, which WavPlayer also reaches via publish. Record and playback starts
 * build the AudioSystem first and return false when no line is obtained. RMS levels from sendStats
 * go to messageService as AUDIO_RMS values, and the WAV helpers write mono 16-bit PCM headers at
 * 44100 Hz.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.AudioFile
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.util.WaveHeader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque

import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.MutableSharedFlow

import mu.KLogger
import mu.KotlinLogging

import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.stereotype.Service

import reactor.core.publisher.Sinks

@Service
@Component
class AudioService (val messageService: MessageService) : AudioStatsCallback, AudioPublisher {

    private val logger = KotlinLogging.logger {}

    val maxQueueSize = 100
    /**
     * Holds at most maxQueueSize chunks; it is handed to AudioSystem, and the AudioForward thread
     * takes from it.
     */
    var blockingQueue: BlockingQueue<ByteArray> = LinkedBlockingDeque<ByteArray>(maxQueueSize)

    @Value("\${audio.in.deviceName}")
    private var audioInDeviceName: String? = null

    @Value("\${audio.in.deviceDescription}")
    private var audioInDeviceDescription: String? = null

    @Value("\${audio.out.deviceName}")
    private var audioOutDeviceName: String? = null

    @Value("\${audio.out.deviceDescription}")
    private var audioOutDeviceDescription: String? = null

    var audio: AudioSystem? = null

    val wavPlayer = WavPlayer(this)

    val sender = MutableSharedFlow<ByteArray>()

    @Autowired private var sink: Sinks.Many<ByteArray>? = null

    val megabytes: Int = 1024*1024
    val sampleRate: Int = 44100
    val wavSize: Int = 50 * megabytes

    /**
     * Each call starts another forward thread, so it is meant to run once.
     */
    fun init() {
        logger.info("init")
        initAudioSystem()
        startForward()
    }


    // forwards audio from queue to the sink
    fun startForward() {
        logger.info("start forward")

        // The daemon flag keeps this endless loop from holding the JVM open; take() blocks while
        // the queue is empty.
        thread(start=true, isDaemon=true, name="AudioForward") {
            while (true) {
                val a = blockingQueue.take()
                publish(a)
            }
        }

    }

    fun listDevices() {
        audio?.listDevices()
    }

    fun initAudioSystem() {

        // Only the first call constructs the system; later calls reuse it, even if the device
        // properties change.
        if (audio ==null) {
            audio = AudioSystem(
                blockingQueue,
                audioInDeviceName ?:"",
                audioInDeviceDescription ?: "",
                audioOutDeviceName ?: "",
                audioOutDeviceDescription ?: "",
                this,
                messageService
            )
        }
    }
    fun startRecord(): Boolean {
        initAudioSystem()

        // Null both when no AudioSystem exists and when no line is found, and either way the
        // method returns false.
        val line = audio?.getRecordLine()
        if (line != null) {
            audio?.runRecordThread(line)
            return true
        }
        return false
    }

    fun stopRecord() {
        audio?.stop()
    }

    fun startPlayback(): Boolean {
        initAudioSystem()
        val line = audio?.getPlaybackLine()
        if (line != null) {
            audio?.runPlaybackThread(line)
            return true
        }
        return false
    }

    fun stopPlayback() {
        audio?.stopPlayback()
    }

    override fun publish(t: ByteArray) {

            // Throws if no sink was injected; the emit result is not checked, so a chunk the sink
            // rejects is lost.
            sink!!.tryEmitNext(t)

    }

    fun startPlayWav(filename: String) {
        // Stopping the current file first means only one wave file is published at a time.
        if (wavPlayer.isPlaying()) {
            wavPlayer.stopPublishWaveFile()
        }
        wavPlayer.startPublishWaveFile(filename)
    }

    fun stopPlayWav() {
        wavPlayer.stopPublishWaveFile()
    }

    fun listWav(): List<AudioFile> {
        return wavPlayer.listWave()
    }

    override fun sendStats(number: Int) {


        val x = IntValue("AUDIO_RMS", number)

        messageService.addCatMessage(x)
    }

    fun getWaveInit(): ByteArray {

        val baos = ByteArrayOutputStream()
        // The header declares 50 × 1048576 = 52428800 data bytes, because the final stream length
        // is not known at this point.
        writeWaveHeader(baos, wavSize)
        return baos.toByteArray()
    }

    fun writeWav(data: ByteArray) {

        // The relative path resolves against the working directory, and each call overwrites the
        // file.
        val f = File("audio5.wav")
        FileOutputStream(f).use { os ->
            writeWaveHeader(os, data.size)
            os.write(data)
        }
    }

    fun writeWaveHeader(os:OutputStream, numBytes: Int) {
        // PCM, mono, 16 bit
        var h = WaveHeader(1, 1, sampleRate, 16, numBytes)
        h.write(os)
    }

}
