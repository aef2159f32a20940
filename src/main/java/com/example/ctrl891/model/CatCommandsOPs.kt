/*
 * Finds the CatCommandList entry with exactly this name, or returns null if there is none.
 */
package com.example.ctrl891.model

object CatCommandsOPs {
    fun getCatCommand(name: String): CatCommandList? = CatCommandList.values().firstOrNull { it.name == name }
}
