/*
 * Data holder for a width value and two flags: narrow enabled and width enabled.
 */
package com.example.ctrl891.controller

data class WidthRequest(val narrowEnabled: Boolean, val width: Int, val widthEnabled: Boolean)
