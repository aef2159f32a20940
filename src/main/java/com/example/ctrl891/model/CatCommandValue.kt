/*
 * Holds only a command name and is not a CatCommand subtype.
 */
package com.example.ctrl891.model

data class CatCommandValue(val cmd: String)
