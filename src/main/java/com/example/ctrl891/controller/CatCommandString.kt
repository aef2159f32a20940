/*
 * Data holder that pairs a command name with a string value.
 */
package com.example.ctrl891.controller

data class CatCommandString(val cmd: String, val value: String)
