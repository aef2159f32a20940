/*
 * Builds a WIDTH from a boolean flag at position 4 and a number from positions 5 to 6.
 */
package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

//☆WIDTH
internal object WidthHandler: (String)-> CatCommand {

    override fun invoke(cmd: String): CatCommand = WIDTH(
            isUpper = ParseUtils.substringBoolean(cmd, 4),
            width = ParseUtils.substringNumber(cmd, 5, 6),
            )

}
