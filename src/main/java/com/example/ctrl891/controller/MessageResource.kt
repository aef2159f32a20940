/*
 * Streams MessageVM values to messaging clients: subscribing to the stream route first emits
 * everything messageService.latest() yields and then the live flow from messageService.stream().
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.MessageVM
import com.example.ctrl891.service.MessageService
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onStart
import mu.KotlinLogging
import org.springframework.messaging.handler.annotation.MessageMapping
import org.springframework.stereotype.Controller

@Controller
@MessageMapping("api.v1.messages")
class MessageResource(val messageService: MessageService) {
    private val logger = KotlinLogging.logger {}

    // Replays the latest messages before streaming new ones
    @MessageMapping("stream")
    fun send(): Flow<MessageVM> {
        // onStart runs again for each subscriber, so every new client gets its own replay.
        return messageService.stream().onStart { emitAll(messageService.latest()) }
    }
}
