/*
 * Keeps the most recent Message for each CAT command in an in-memory map, filled through add and
 * replayed as a Flow by findLatest. saveState writes the map as pretty-printed JSON to state.json
 * in the working directory, and loadState reads that file back and replaces the map's contents.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_DXCLUSTER
import com.example.ctrl891.model.CAT_GENERIC_ERROR
import com.example.ctrl891.model.CAT_GENERIC_MESSAGE
import com.example.ctrl891.model.Message
import com.example.ctrl891.model.MessageVM
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.encodeToString
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.stereotype.Service
import kotlin.io.readText
import kotlin.io.writeText

@Service
class MessageRepository {
    private val logger = KotlinLogging.logger {}
    /**
     * Keyed by cat.cmd, so a later message with the same command replaces the earlier one.
     */
    val data = mutableMapOf<String, Message>()

    @OptIn(ExperimentalSerializationApi::class)
    fun findLatest(): Flow<Message> {
        data.forEach { (key, message) ->
            logger.debug("send message $key -> ${message.cat}")
        }
        // The values are copied into a list when findLatest is called, so collecting the flow
        // later emits that snapshot.
        val d = data.values.toMutableList()
        val a = flow {
            d.forEach { event: Message ->
                emit(event)
            }
        }
        return a
    }

    fun findLatest(id: String): Flow<MessageVM> {
        logger.info("findLatest2 $id")
        val a = flow<MessageVM> {
            data
        }
        return a
    }

    /**
     * Messages with a null cat are logged and dropped; others are stored only when the command is
     * not UnknownCatCmd, not a DX cluster message carrying an entry, and not a generic message or
     * error.
     */
    fun add(m: Message) {
        val cat = m.cat
        if (cat == null) {
            logger.warn("empty cat $m")
        } else if (
            (cat.cmd != "UnknownCatCmd") &&
            !(cat is CAT_DXCLUSTER && cat.entry != null) &&
            !(cat is CAT_GENERIC_MESSAGE) &&
            !(cat is CAT_GENERIC_ERROR)
        ) {
            data[cat.cmd] = m
        }
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun saveState() {
        val j = Json { prettyPrint = true }
        val json: String = j.encodeToString(data)
        val f = File("state.json")
        logger.info("write state json ${f.absolutePath}")
        f.writeText(json)
    }

    @OptIn(ExperimentalSerializationApi::class)
    fun loadState() {
        val j = Json { prettyPrint = true }
        val json: String = j.encodeToString(data)
        val f = File("state.json")
        logger.info("read state json ${f.absolutePath}")
        // readText throws if state.json is absent, which happens before data is cleared, so the
        // map then stays unchanged.
        val jsonString = f.readText()
        val res = Json.decodeFromString<Map<String, Message>>(jsonString)
        logger.info("read state json elements${res.size}")
        // Clearing first removes keys that are not in the file.
        data.clear()
        res.forEach {
            data[it.key] = it.value
        }
    }

    /**
     * Emits 1, 2 and 3, one second apart, so collection takes about three seconds.
     */
    fun simple(): Flow<Int> = flow { // flow builder
        for (i in 1..3) {
            delay(1000) // pretend we are doing something useful here
            emit(i) // emit next value
        }
    }

    // waits like simple() but emits nothing
    fun simple2(): Flow<Message> = flow { // flow builder
        for (i in 1..3) {
            delay(1000) // pretend we are doing something useful here
        }
    }
}
