/*
 * CAT command holding one optional cluster entry, which is null by default.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
data class CAT_DXCLUSTER(val entry: String? = null) : CatCommand()
