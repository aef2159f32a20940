package com.example.ctrl891.model

import kotlinx.serialization.Serializable

@Serializable
sealed class CatCommand {
    // store and message stream key each command by it: the class name unless the command names itself
    open val cmd: String get() = javaClass.simpleName
}
