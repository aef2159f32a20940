/*
 * Wraps a list of file names.
 */
package com.example.ctrl891.model

data class MenuList(val files: List<String>)
