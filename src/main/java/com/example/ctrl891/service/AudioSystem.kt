/*
 * Captures audio from a chosen input mixer on a background thread and pushes each chunk it reads
 * into the shared BlockingQueue. It can also keep every byte and save the recording as a WAV file
 * under ./audio once recording ends. Devices are found by exact name and description in the Java
 * Sound mixer list, and the first target or source line of that mixer is used. Callers get a line
 * from getRecordLine or getPlaybackLine, pass it to runRecordThread or runPlaybackThread, and
 * later call stop or stopPlayback. Each state change is reported to messageService as an
 * AUDIO_IN_STATE or AUDIO_OUT_STATE message.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.AUDIO_IN_STATE
import com.example.ctrl891.model.AUDIO_OUT_STATE
import com.example.ctrl891.util.WaveHeader

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.util.concurrent.BlockingQueue

import javax.sound.sampled.AudioFormat
import javax.sound.sampled.Line
import javax.sound.sampled.Mixer
import javax.sound.sampled.SourceDataLine
import javax.sound.sampled.TargetDataLine

import kotlin.concurrent.thread

import mu.KotlinLogging

/**
 * The queue is shared with its consumer, and this class only puts into it. The name and
 * description pairs must match a mixer exactly, as listDevices logs them.
 */
class AudioSystem(val blockingQueue: BlockingQueue<ByteArray>,
                  val audioInDeviceName: String,
                  val audioInDeviceDescription: String,
                  val audioOutDeviceName: String,
                  val audioOutDeviceDescription: String,
                  val audioStatsCallback: AudioStatsCallback,
                  val messageService: MessageService) {

    private val logger = KotlinLogging.logger {}
    // true while the record/playback thread should keep running
    @Volatile var running = false
    val megabytes = 1024 * 1024
    /**
     * Only the WAV header reads this value; both line formats declare their own 44100f, so a rate
     * change must be made in all three places.
     */
    val sampleRate = 44100
    val wavSize = 50 * megabytes
    var recordThread: Thread? = null
    var playbackThread: Thread? = null
    /**
     * Kept so that stopPlayback, called from another thread, can close the line that the playback
     * thread opened.
     */
    var playbackDataLine: SourceDataLine? = null

    /**
     * The read chunk is the line's actual buffer size divided by this ratio, so a larger ratio
     * gives smaller, more frequent chunks in the queue.
     */
    val bufferSizeRatio = 5

    /**
     * Requested size in bytes passed to open(); the line may grant a different size, which is why
     * the code reads line.bufferSize back afterwards.
     */
    val bufferSize = 16000

    /**
     * While this is false, processData never calls calculate, so audioStatsCallback receives
     * nothing.
     */
    val calcStats = false

    /**
     * Returns null when no mixer matches or the mixer has no target line. The line comes back
     * unopened because record opens it.
     */
    fun getRecordLine(): TargetDataLine? {
        val d = getDevice(audioInDeviceName, audioInDeviceDescription)
        if (d != null) {
            val l = getTargetLine(d)
            logger.info("line: " + l)
            if (l == null) {
                logger.warn("line not found")
            }
            return l
        } else {
            logger.warn("device not found")
            return null
        }
    }

    /**
     * Same lookup as getRecordLine, but for the output device and its first source line.
     */
    fun getPlaybackLine(): SourceDataLine? {
        val d = getDevice(audioOutDeviceName, audioOutDeviceDescription)
        if (d != null) {
            val l = getSourceLine(d)
            logger.info("line: " + l)
            if (l == null) {
                logger.warn("line not found")
            }
            return l
        } else {
            logger.warn("device not found")
            return null
        }
    }

    /**
     * Only clears the flag. The record loop sees it after its current read returns, then stops and
     * closes the line itself. The playback line is not affected.
     */
    fun stop(){
        running = false
    }

    /**
     * Closes the line if one was stored and reports the output as off, even when playback never
     * started.
     */
    fun stopPlayback() {
        playbackDataLine?.close()
        messageService.addCatMessage(AUDIO_OUT_STATE(audio_device = audioOutDeviceName, audio_state = false))
    }

    /**
     * running is set before the thread starts so the loop does not exit at once. When doWriteWav
     * is set, the WAV file is written only after record returns, that is, after stop.
     */
    fun runRecordThread(line: TargetDataLine, doWriteWav: Boolean = false){
        running = true
        logger.info("runRecordThread: " + line)
        recordThread = thread(start = true, isDaemon = true, name = "AudioRecord") {
            val data = record(line, doWriteWav)
            if (doWriteWav) {
                writeFile(data)
            }
        }
    }
    fun runPlaybackThread(line: SourceDataLine, doWriteWav: Boolean = false){
        running = true
        logger.info("runPlaybackThread: " + line)
        playbackDataLine = line
        playbackThread = thread(start = true, isDaemon = true, name = "AudioPlayback") {
            playback(line)
        }
    }

    /**
     * Runs on the record thread. It opens the line with the mono format, then reads fixed-size
     * chunks until running turns false. It returns the buffered bytes, which stay empty unless
     * doWriteWav is set.
     */
    fun record(line: TargetDataLine, doWriteWav: Boolean = false): ByteArray {
        val format = getRecordAudioFormat()
        logger.info("open line. buffer size = " + line.bufferSize + " | line level = " + line.level)
        line.open(format, bufferSize)
        logger.info("bufferSize=" + line.bufferSize)
        logger.info("start line record")
        line.start()
        val out = ByteArrayOutputStream()
        var numBytesRead = 0
        // Example: if the line grants the requested 16000 bytes, each read is 3200 bytes, which is
        // 1600 mono 16-bit samples, or about 36 ms at 44100 Hz.
        val data = ByteArray(line.bufferSize / bufferSizeRatio)
        logger.info("bufferSizeRatio = " + bufferSizeRatio)
        logger.info("read buffer size = " + data.size)

        messageService.addCatMessage(AUDIO_IN_STATE(audio_device = audioInDeviceName, audio_state = true))
        var count = 0
        // Progress is logged on every 50th read, starting with read 0.
        var countEnd = 50
        var numBytesReadOld = 0
        var total = 0
        while (running) {
            // read blocks until data is filled or the line stops. data is reused on the next pass,
            // so a copy trimmed to numBytesRead is what goes to the queue; otherwise queued arrays
            // would be overwritten.
            numBytesRead = line.read(data, 0, data.size)
            if (count % countEnd == 0) {
                logger.info("read: " + numBytesRead + " / " + total)
            }
            // Because numBytesReadOld starts at 0, the first non-empty read is always logged here.
            if (numBytesReadOld != numBytesRead) {
                logger.info("new buffer size read bytes : " + numBytesRead)
                numBytesReadOld = numBytesRead
            }
            // write data
            val data2 = data.copyOfRange(0, numBytesRead)
            processData(data2)
            // The whole recording is held in memory until the loop ends, growing by about 88200
            // bytes per second with this format.
            if (doWriteWav) {
                out.write(data2)
            }
            total += numBytesRead
            count++
        }
        logger.info("stop line")
        // The line is stopped and closed on this thread after the last read, and only then is the
        // input reported as off.
        line.stop()
        logger.info("close line")
        line.close()
        messageService.addCatMessage(AUDIO_IN_STATE(audio_device = audioInDeviceName, audio_state = false))
        return out.toByteArray()
    }

    /**
     * Opens the line with the stereo format and the same requested buffer, starts it, and reports
     * the output as active.
     */
    fun playback(line: SourceDataLine) {
        val format = getPlaybackAudioFormat()
        logger.info("open line. buffer size = " + line.bufferSize + " | line level = " + line.level)
        line.open(format, bufferSize)
        logger.info("bufferSize=" + line.bufferSize)
        logger.info("start line playback")
        line.start()
        val out = ByteArrayOutputStream()
        var numBytesRead = 0
        val data = ByteArray(line.bufferSize / bufferSizeRatio)
        logger.info("bufferSizeRatio = " + bufferSizeRatio)
        logger.info("read buffer size = " + data.size)

        messageService.addCatMessage(AUDIO_OUT_STATE(audio_device = audioOutDeviceName, audio_state = true))
    }

    /**
     * The chunk is queued first. If the queue is full, put blocks and stalls the read loop, so the
     * next line.read is delayed.
     */
    fun processData(data: ByteArray) {
        writeChunk(data)
        if (calcStats) {
            calculate(data)
        }
    }

    /**
     * Computes the RMS of signed little-endian 16-bit samples, matching the record format.
     * Example: samples 3 and -4 give squares 9 and 16, a mean of 12.5 and a root of about 3.54, so
     * 3 is sent. An odd trailing byte is ignored. An empty chunk gives NaN, which toInt turns into
     * 0.
     */
    fun calculate(byteArray: ByteArray) {
        val shortBuf: ShortBuffer = ByteBuffer.wrap(byteArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        val array = ShortArray(shortBuf.remaining())
        // Bulk get that copies every remaining sample into array.
        shortBuf[array]
        val sq = ArrayList<Float>(array.size)
        array.forEach {
            sq.add(Math.pow(it.toFloat().toDouble(), 2.0).toFloat())
        }
        val sqs = sq.sum() / sq.size
        val sqr = Math.sqrt(sqs.toDouble()).toFloat()
        val n = sqr.toInt()
        logger.info("sqr " + n)
        audioStatsCallback.sendStats(n)
    }

    private fun linearToDecibel(value: Double): Double {
        return 20 * Math.log10(value)
    }

    fun writeChunk(byteArray: ByteArray) {
        // Blocks while a bounded queue is full, which holds up the caller's loop.
        blockingQueue.put(byteArray)
    }

    /**
     * Both fields must be equal, and the first matching mixer wins. If nothing matches, null is
     * returned after a warning.
     */
    fun getDevice(audioDeviceName: String, audioDeviceDescription: String): Mixer.Info? {
        logger.info("search device " + audioDeviceName + " / " + audioDeviceDescription)
        var infos = javax.sound.sampled.AudioSystem.getMixerInfo()
        for (info in infos) {
            if (info.name == audioDeviceName && info.description == audioDeviceDescription) {
                logger.info("--------------------------------")
                logger.info("### found device " + audioDeviceName + " / " + audioDeviceDescription)
                return info
            }
        }
        logger.warn("device not found: " + audioDeviceName + " / " + audioDeviceDescription)
        return null
    }

    /**
     * Logs each mixer with an index. The name and description shown are the values that getDevice
     * compares. This method always returns null.
     */
    fun listDevices(): Mixer.Info? {
        logger.info("#########################")
        logger.info("List all audio mixers")
        var infos = javax.sound.sampled.AudioSystem.getMixerInfo()
        var count = 0
        for (info in infos) {
            logger.info("[" + count++ + "] name=" + info.name + ", description=" + info.description)
        }
        return null
    }

    /**
     * Mono, 16-bit, signed, little-endian: 2 bytes per frame, or 88200 bytes per second. calculate
     * relies on this layout.
     */
    fun getRecordAudioFormat(): AudioFormat {
        val sampleRate = 44100f
        // 16000,11025,16000,22050,44100
        val sampleSizeInBits = 16
        // 8,16
        val channels = 1
        // 1,2
        val signed = true
        // true,false
        val bigEndian = false
        // true,false
        return AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian)
    }

    /**
     * Stereo: 4 bytes per frame, so 176400 bytes per second at the same rate.
     */
    fun getPlaybackAudioFormat(): AudioFormat {
        val sampleRate = 44100f
        // 16000,11025,16000,22050,44100
        val sampleSizeInBits = 16
        // 8,16
        val channels = 2
        // 1,2
        val signed = true
        // true,false
        val bigEndian = false
        // true,false
        return AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian)
    }

    /**
     * Takes the first target line info of the mixer. The cast throws ClassCastException if that
     * line is not a TargetDataLine.
     */
    fun getTargetLine(info: Mixer.Info): TargetDataLine? {
        val m: Mixer = javax.sound.sampled.AudioSystem.getMixer(info)
        val targetLineInfo = m.getTargetLineInfo()
        val linein: Line.Info? = targetLineInfo.firstOrNull()
        if (linein != null) {
            logger.info("linein " + linein)
            logger.info("linein javaClass " + linein.javaClass)
            logger.info("linein lineClass " + linein.lineClass)
            return m.getLine(linein) as TargetDataLine
        } else {
            logger.error("No Target Line found")
            return null
        }
    }

    /**
     * Same as getTargetLine, using the first source line info and a cast to SourceDataLine.
     */
    fun getSourceLine(info: Mixer.Info): SourceDataLine? {
        val m: Mixer = javax.sound.sampled.AudioSystem.getMixer(info)
        val sourceLineInfo = m.getSourceLineInfo()
        val linein: Line.Info? = sourceLineInfo.firstOrNull()
        if (linein != null) {
            logger.info("linein " + linein)
            logger.info("linein javaClass " + linein.javaClass)
            logger.info("linein lineClass " + linein.lineClass)
            return m.getLine(linein) as SourceDataLine
        } else {
            logger.error("No Source Line found")
            return null
        }
    }

    /**
     * The path is relative to the working directory. The name uses the current milliseconds, so
     * two writes in the same millisecond target the same file.
     */
    fun writeFile(data: ByteArray) {
        val dir = File("./audio")
        dir.mkdirs()
        val fn = "record_" + System.currentTimeMillis() + ".wav"
        logger.info("write wav data bytes " + data.size + " - " + fn)
        writeWav(dir, fn, data)
    }

    /**
     * numBytes is the length of the raw data only, written before the samples.
     */
    private fun writeWaveHeader(os: OutputStream?, numBytes: Int) {
        val header = WaveHeader(
                1.toShort(),
                1.toShort(),
                sampleRate,
                16.toShort(),
                numBytes
        )
        header.write(os)
    }

    /**
     * use closes the stream even if the header or data write throws.
     */
    private fun writeWav(dir: File?, fn: String, data: ByteArray) {
        val wavFile = File(dir, fn)
        FileOutputStream(wavFile).use { os ->
            writeWaveHeader(os, data.size)
            os.write(data)
        }
    }

}
