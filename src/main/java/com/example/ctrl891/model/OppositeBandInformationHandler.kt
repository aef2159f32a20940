package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

//☆INFORMATION2
internal object OppositeBandInformationHandler: (String)-> CatCommand {

    /**
     * INFORMATIONと同じ位置から値を取り出す
     */
    override fun invoke(cmd: String): CatCommand = cmd.takeIf { it.length == 27 }
        ?.let { IF(
                id = "INFORMATION2",
                freq = ParseUtils.substringNumber(it, 6, 14),
                transceive = ParseUtils.substring(it, 22, 22),
                shift = ParseUtils.substringNumber(it, 20, 20) == 1,
                clarDirection = ParseUtils.substringNumber(it, 15, 19),
            )
        }
        ?: UnknownCatCmd(rawBody = cmd)
}
