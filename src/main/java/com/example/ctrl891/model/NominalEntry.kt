/*
 * Serializable MenuEntry record whose type defaults to NOMINAL and which holds a list of KeyValue
 * options.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

/**
 * Decoding may omit etype, interval and default, but id, name, values and digits are required.
 */
@Serializable
data class NominalEntry(
    override val etype: MenuEntryType = MenuEntryType.NOMINAL,
    override val id: String,
    override val name: String,
    val values: List<KeyValue>,
    val interval: Boolean = false,
    val digits: Int,
    val default: String? = null,
) : MenuEntry
