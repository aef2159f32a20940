/*
 * Menu loading progress, given as count out of total.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class CAT_MENU_LOAD_PROGRESS(
    val count: Int,
    val total: Int,
) : CatCommand()
