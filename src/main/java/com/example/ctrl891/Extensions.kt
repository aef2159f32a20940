/*
 * Converts messages between the domain and view models by copying timestamp, id and cat.
 * mapToViewModel returns a new flow that collects the source through a MapToViewModelCollector.
 */
package com.example.ctrl891

import com.example.ctrl891.model.Message
import com.example.ctrl891.model.MessageVM
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun Message.asViewModel() = MessageVM(timestamp = timestamp, id = id, cat = cat)

fun MessageVM.asDomainObject() = Message(timestamp = timestamp, id = id, cat = cat)

fun Flow<Message>.mapToViewModel(): Flow<MessageVM> = flow { collect(MapToViewModelCollector(this)) }
