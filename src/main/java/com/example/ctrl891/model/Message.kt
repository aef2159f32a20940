/*
 * Serializable message, timestamped at construction by default, carrying an optional reassignable
 * id and optional command.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class Message(val timestamp: Long = System.currentTimeMillis(),
                   var id: String? = null,
                   val cat: CatCommand? = null) {
    companion object
}
