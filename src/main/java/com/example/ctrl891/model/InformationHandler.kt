package com.example.ctrl891.model

import com.example.ctrl891.util.ParseUtils

//☆INFORMATION
internal object InformationHandler: (String)-> CatCommand {
    /**
     * パラメータは27バイトです。
     * 27バイト以外の場合は不明なコマンドとして扱う
     */
    override fun invoke(cmd: String): CatCommand = cmd.takeIf { it.length == 27 }
        ?.let { IF(
                id = "INFORMATION",
                freq = ParseUtils.substringNumber(it, 6, 14),
                transceive = ParseUtils.substring(it, 22, 22),
                shift = ParseUtils.substringNumber(it, 20, 20) == 1,
                clarDirection = ParseUtils.substringNumber(it, 15, 19),
            )
        }
        ?: UnknownCatCmd(rawBody = cmd)
}
