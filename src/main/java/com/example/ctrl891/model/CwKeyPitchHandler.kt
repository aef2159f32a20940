/*
 * Parses a received key-pitch reply into an IntValue: the number at positions 3 to 4 becomes
 * f*10+300, so 20 gives 500.
 */
package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

internal object CwKeyPitchHandler: (String)-> CatCommand {

    /**
     * 計算方法メモ
     * ・入力値 = (受信値 * 10) + 300
     */
    override fun invoke(cmd: String): CatCommand = IntValue(
            id = "CW_KEY_PITCH",
            value = ParseUtils.substringNumber(cmd, 3, 4)
        .let { f -> (f * 10) + 300 }
    )
}
