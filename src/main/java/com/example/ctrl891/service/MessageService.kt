/*
 * Relays messages between producers, subscribers and the repository. Messages passed to post are
 * first emitted on a shared flow, which stream() exposes to live subscribers, and are then
 * converted to domain objects and stored. CAT commands added through addCatMessage wait in a
 * blocking queue. The loop launched by start() drains that queue, wraps each command in a
 * MessageVM and sends it through post, so queued commands only move after start() runs.
 */
package com.example.ctrl891.service

import com.example.ctrl891.asDomainObject
import com.example.ctrl891.mapToViewModel
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.METER
import com.example.ctrl891.model.MessageVM
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import mu.KLogger
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class MessageService(val messageRepository: MessageRepository) {

  private  val logger: KLogger  = KotlinLogging.logger {  }
  /**
   * With no replay, anything emitted while nobody collects stream() is not kept for later
   * subscribers.
   */
  val sender = MutableSharedFlow<MessageVM>()

  @Value("\${feature.disable_meter:false}")
  private val feature_disable_meter: Boolean? = false


  // using JAVA blocking queue to pass CAT messages to this SpringBoot app
  var blockingQueue: BlockingQueue<CatCommand> = LinkedBlockingDeque()


  fun latest(): Flow<MessageVM> = messageRepository.findLatest().mapToViewModel()
  fun after(messageId: String): Flow<MessageVM> = messageRepository.findLatest(messageId)
  fun stream(): Flow<MessageVM> = sender

  suspend fun post(messages: Flow<MessageVM>) {

    // Each message is emitted before it is converted and stored, so subscribers can see a message
    // even if storing it then fails.
    messages
      .onEach { sender.emit(it) }
      .map { it.asDomainObject() }
      .map { messageRepository.add(it) }
      .collect()

  }

  fun addCatMessage(x:CatCommand) {
    // A null flag takes the else branch, so METER commands are dropped both when the flag is true
    // and when it is null, while other commands are still queued.
    if(feature_disable_meter == false)
      blockingQueue.add(x)
    else
    if (x!is METER)
      blockingQueue.add(x)
  }
  fun addCatMessages(x:List<CatCommand>) {
    x.forEach{
      addCatMessage(it)
    }
  }

  fun start(){
   logger.info("start")
    // using a thread since this will run a loop
    kotlin.concurrent.thread(start=true,isDaemon=true,name="MessageLoop"){
      runBlocking {
        launch {
          val myFlow=flow {
            while(true) {
              // take() blocks until a command arrives, which is why the loop runs on its own
              // daemon thread.
              val c = blockingQueue.take()
              emit(MessageVM(cat = c))
            }
          }
          this@MessageService.post(myFlow)
        }
      }
    }

  }



}
