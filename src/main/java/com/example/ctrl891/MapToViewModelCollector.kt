/*
 * Adapts a Message flow collector into one that converts each value with asViewModel and forwards
 * it to a MessageVM collector.
 */
package com.example.ctrl891

import com.example.ctrl891.model.Message
import com.example.ctrl891.model.MessageVM
import kotlinx.coroutines.flow.FlowCollector

class MapToViewModelCollector(private val downstream: FlowCollector<MessageVM>) : FlowCollector<Message> {
    override suspend fun emit(value: Message) {
        downstream.emit(value.asViewModel())
    }
}
