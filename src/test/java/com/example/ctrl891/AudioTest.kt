/*
 * Checks that the WAV header written by AudioService reads as 16-bit mono PCM at 44100 Hz. It also
 * checks that playing a WAV file through the REST endpoint pushes exactly its bytes, in order,
 * into the shared audio Flux.
 */
package com.example.ctrl891

import com.example.ctrl891.service.AudioService
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import javax.sound.sampled.AudioSystem
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import reactor.core.publisher.Flux

class AudioTest : AppTest() {
    @Autowired lateinit var audioService: AudioService
    @Autowired lateinit var audioFlux: Flux<ByteArray>

    /**
     * Builds a file of samples 16-bit samples: a header for samples * 2 data bytes, then bytes
     * counting 0, 1, 2 and wrapping at 256. For example, 10000 samples give 20000 data bytes.
     */
    fun wav(samples: Int): ByteArray {
        val out = ByteArrayOutputStream()
        audioService.writeWaveHeader(out, samples * 2)
        out.write(ByteArray(samples * 2) { it.toByte() })
        return out.toByteArray()
    }

    @Test
    fun `J12 a wav file is played into the audio stream in order`() {
        val data = wav(10_000)
        File("audio").mkdirs()
        File("audio", "test.wav").writeBytes(data)
        assertTrue(get("/audio/list-wav").contains("{\"name\":\"test.wav\",\"size\":${data.size},"))
        // scan joins every chunk into one growing array, and the first array at least as long as
        // the file ends the wait, within 10 s. Playback starts only on subscribe, from another
        // thread, because the direct best-effort sink drops chunks that have no subscriber.
        val received = audioFlux.scan(ByteArray(0)) { a, b -> a + b }.filter { it.size >= data.size }
            .next().doOnSubscribe { Thread { get("/audio/start-play-wav/test.wav") }.start() }
            .block(Duration.ofSeconds(10))
        // Equality proves that the header and the data arrive whole and in order, with nothing
        // extra in the last chunk.
        assertArrayEquals(data, received)
    }

    @Test
    fun `wave header describes 16 bit mono PCM of the data that follows`() {
        val format = AudioSystem.getAudioFileFormat(ByteArrayInputStream(wav(1000)))
        // 1000 frames of 2 bytes each make 2000 data bytes, plus the 44-byte header.
        assertEquals(1000, format.frameLength)
        assertEquals(44 + 2000, format.byteLength)
        assertEquals(44100f, format.format.sampleRate)
        assertEquals(2, format.format.frameSize)
        assertEquals(1, format.format.channels)
    }
}
