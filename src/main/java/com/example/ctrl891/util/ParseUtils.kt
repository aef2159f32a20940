package com.example.ctrl891.util

// positions are 1-based and inclusive, as in the CAT reference tables
object ParseUtils {
    fun substring(s: String, from: Int, to: Int): String = s.substring(from - 1, to)

    fun substringNumber(s: String, from: Int, to: Int): Int = substring(s, from, to).toInt()

    fun substringBoolean(s: String, pos: Int): Boolean = substring(s, pos, pos) == "1"
}
