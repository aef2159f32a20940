/*
 * What CatParser returns when it cannot match or convert a line; it keeps the raw text.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class UnknownCatCmd(
    val rawBody: String? = null,
    val message: String? = null,
) : CatCommand()
