/*
 * Rigctl connection and enable flags. Polling and sync default to false when they are not given.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class CAT_RIGCTL(
    val connected: Boolean,
    val enabled: Boolean,
    val pollingEnabled: Boolean = false,
    val syncEnabled: Boolean = false,
) : CatCommand()
