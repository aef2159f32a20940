/*
 * Describes a serializable menu entry that holds an integer min-max range with unit and digit
 * settings, typed RANGE by default.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults are optional when decoding, so a missing default or step becomes null and a
 * missing filter becomes false.
 */
@Serializable
data class RangeEntry(
    override val etype: MenuEntryType = MenuEntryType.RANGE,
    override val id: String,
    override val name: String,
    val min: Int,
    val max: Int,
    val unit: String,
    val decimal: Boolean,
    val filter: Boolean = false,
    val digits: Int,
    val default: String? = null,
    val step: Int? = null
) : MenuEntry
