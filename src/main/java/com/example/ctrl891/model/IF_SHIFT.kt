/*
 * IF shift direction flag and amount, keyed by class name.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class IF_SHIFT(
    val shiftUp: Boolean,
    val shift: Int,
) : CatCommand()
