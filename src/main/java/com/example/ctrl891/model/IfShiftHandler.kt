/*
 * Builds an IF_SHIFT from a boolean flag at position 4 and a number from positions 5 to 9.
 */
package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

internal object IfShiftHandler: (String)-> CatCommand {
    override fun invoke(cmd: String): CatCommand = IF_SHIFT(
            shiftUp = ParseUtils.substringBoolean(cmd, 4),
            shift = ParseUtils.substringNumber(cmd, 5, 9)
            )
}
