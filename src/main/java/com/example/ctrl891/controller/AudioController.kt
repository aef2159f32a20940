/*
 * Serves /audio endpoints that start and stop recording, live playback and playback of named wav
 * files, plus a byte stream. The stream handler returns a Flux<ByteArray> that is injected into a
 * field from the Spring context, so every client gets that same bean. Start handlers turn a false
 * result from AudioService into a thrown plain Exception, so the client gets an error instead of
 * ok; stop handlers reply ok whenever the call returns.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.AudioFile
import com.example.ctrl891.service.AudioService
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType
import org.springframework.http.server.reactive.ServerHttpResponse
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

@RestController
@RequestMapping("/audio")
@CrossOrigin
class AudioController(val audioService: AudioService) {
    private val logger = KotlinLogging.logger {}
    val mt = MediaType("audio", "vnd.wave")

    /**
     * Field injection happens after construction, which is why this is a nullable var and stays
     * null until Spring fills it.
     */
    @Autowired
    private var flux: Flux<ByteArray>? = null

    @CrossOrigin
    @GetMapping("/stream", produces = ["audio/vnd.wave"])
    fun stream(response: ServerHttpResponse): Flux<ByteArray> = flux!!

    @CrossOrigin
    @GetMapping("/start-record")
    fun start(): Mono<AdminRequest> {
        logger.info("start")
        val started = audioService.startRecord()
        // The Exception carries no message, so the client only sees that the start failed and not
        // why.
        if (!started) throw Exception()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/stop-record")
    fun stop(): Mono<AdminRequest> {
        logger.info("stop")
        audioService.stopRecord()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/start-play")
    fun startPlayback(): Mono<AdminRequest> {
        logger.info("start playback")
        val started = audioService.startPlayback()
        // Same rule as start-record: a false result becomes an error response.
        if (!started) throw Exception()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/stop-play")
    fun stopPlayback(): Mono<AdminRequest> {
        logger.info("stop")
        audioService.stopPlayback()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/refresh")
    fun refresh(): Mono<AdminRequest> {
        logger.info("refresh")
        // Makes no service call; it only logs and answers ok.
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/start-play-wav/{name}")
    fun startPlayWav(@PathVariable name: String): Mono<AdminRequest> {
        logger.info("start-play-wav $name")
        // The path segment is passed on unchanged, and any result of the call is ignored, so the
        // reply is ok whenever no exception is thrown.
        audioService.startPlayWav(name)
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/stop-play-wav")
    fun stopPlayWav(): Mono<AdminRequest> {
        logger.info("stop-play-wav")
        audioService.stopPlayWav()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/list-wav")
    fun listFiles(): Mono<List<AudioFile>> {
        logger.info("list-wav")
        return Mono.just(audioService.listWav())
    }

}
