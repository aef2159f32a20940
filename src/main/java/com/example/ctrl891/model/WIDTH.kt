package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class WIDTH(
    val isUpper: Boolean,
    val width: Int,
) : CatCommand() {
    // SSB width in Hz of the index the radio answers
    val value: Int get() = WIDTH_LIST_SSB[width]
}
