/*
 * Holds four DXCC lists, i1 to i4, that serialize together as one object.
 */
package com.example.ctrl891.model

import kotlinx.serialization.Serializable

/**
 * The empty-list defaults fill in any list that is missing from decoded input.
 */
@Serializable
data class CtyDataLookupTable(
    val i1: List<DXCC> = ArrayList(),
    val i2: List<DXCC> = ArrayList(),
    val i3: List<DXCC> = ArrayList(),
    val i4: List<DXCC> = ArrayList(),
)
