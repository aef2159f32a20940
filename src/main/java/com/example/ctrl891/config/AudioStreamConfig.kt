package com.example.ctrl891.config

import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration
import reactor.core.publisher.Flux
import reactor.core.publisher.Sinks

/**
 * the audio stream: AudioService publishes into the sink, /audio/stream listeners read the flux
 */
@Configuration
class AudioStreamConfig {

	@Bean
	fun audioSink(): Sinks.Many<ByteArray> = Sinks.many().multicast().directBestEffort()

	@Bean
	fun audioFlux(audioSink: Sinks.Many<ByteArray>): Flux<ByteArray> = audioSink.asFlux()
}
