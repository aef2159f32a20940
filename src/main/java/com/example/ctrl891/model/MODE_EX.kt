/*
 * Mode in several string forms. CatHook passes every instance to the rigctl service's updateMode.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class MODE_EX(
    val modeId: String,
    val mode: String,
    val modeNoSidebandKt: String,
    val modeFlrig: String,
    val sideKt: String,
    val sideWithAutoKt: String,
) : CatCommand()
