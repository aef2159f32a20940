/*
 * Serializable message carrying a creation timestamp, an optional id and an optional CatCommand.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

/**
 * When decoded input lacks a timestamp, it defaults to the current clock time.
 */
@Serializable
data class MessageVM(
    val timestamp : Long = System.currentTimeMillis(),
    val id : String? = null,
    val cat : CatCommand? = null,
)
