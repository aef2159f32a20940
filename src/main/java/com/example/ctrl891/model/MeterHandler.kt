/*
 * Builds a METER from the digit at position 3, matched against each METER_TYPE value and null when
 * none matches, plus a reading from positions 4 to 6.
 */
package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

internal object MeterHandler: (String)-> CatCommand {

    /**
     * 3バイト目の値に一致するメーター種別を探す（無ければnull）
     */
    override fun invoke(cmd: String): CatCommand = METER(
            meterType = ParseUtils
                .substringNumber(cmd, 3, 3)
                .let { v -> METER_TYPE.values().firstOrNull { it.value == v } },
            value = ParseUtils.substringNumber(cmd, 4, 6)
            )
}
