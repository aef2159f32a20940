/*
 * Connected and identified flags. CatHook forwards this command to the battery service.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class CAT_STATE(
    val connected: Boolean,
    val identified: Boolean,
) : CatCommand()
