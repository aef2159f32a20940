/*
 * CAT command with an audio device name and its on/off state, keyed by class name.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class AUDIO_OUT_STATE(
    val audio_device: String,
    val audio_state: Boolean,
) : CatCommand()
