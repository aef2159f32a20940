/*
 * Parses a received APF reply into an IntValue: the number at positions 5 to 8 becomes f*10-250,
 * so 30 gives 50.
 */
package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

internal object CwApfFrequencyHandler: (String)-> CatCommand {

    /**
     * 受信値を周波数に変換する（送信時の変換の逆）
     */
    override fun invoke(cmd: String): CatCommand = IntValue(
            id = "CW_APF_FREQUENCY",
            value = ParseUtils.substringNumber(cmd, 5, 8)
        .let { f -> (f * 10) - 250 }
    )
}
