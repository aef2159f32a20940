/*
 * CAT command carrying an error text, keyed by its class name.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class CAT_GENERIC_ERROR(val text: String) : CatCommand()
