package com.example.ctrl891.service

import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.UnknownCatCmd
import com.example.ctrl891.model.ValueType
import org.springframework.stereotype.Service

@Service
class CatParser {

    /**
     * turns the answers of the radio (without ';') into commands: the entry whose code is the
     * longest prefix of the line decides, the rest of the line is the value
     */
    fun parseLines(lines: List<String>): List<CatCommand> = lines.flatMap { line ->
        val c = parseLine(line)
        val menu = CatCommandList.MENU_SETTING
        // a menu item with a name of its own is a menu value as well: the menu export and import read those
        if (c is UnknownCatCmd || c.cmd.startsWith(menu.code) || !line.startsWith(menu.code)) listOf(c)
        else listOf(c, parseLine(line, menu))
    }

    fun parseLine(line: String, entry: CatCommandList? = null): CatCommand {
        val c = entry ?: CatCommandList.values().filter { line.startsWith(it.code) }.maxByOrNull { it.code.length }
            ?: return UnknownCatCmd(rawBody = line)
        val rest = line.removePrefix(c.code)
        return try {
            when (c.type) {
                ValueType.INT -> IntValue(c.name, rest.toInt())
                ValueType.BOOL -> BooleanValue(c.name, rest.toInt() != 0)
                ValueType.BOOL_INVERSE -> BooleanValue(c.name, rest.toInt() == 0)
                ValueType.STRING, ValueType.NONE -> StringValue(c.name, rest)
                ValueType.INT_MAPPED -> StringValue(c.name, c.map!![rest.toInt()]!!)
                ValueType.INT_MAPPED_INT -> IntValue(c.name, c.mapInt!![rest.toInt()]!!)
                ValueType.CUSTOM -> c.handler(line)
                ValueType.MENU -> IntValue(c.code + rest.substring(0, 4), rest.substring(4).toInt())
            }
        } catch (e: Exception) {
            UnknownCatCmd(rawBody = line)
        }
    }
}
