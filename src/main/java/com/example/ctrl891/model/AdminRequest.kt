/*
 * Holds a single message string and nothing else.
 */
package com.example.ctrl891.model

data class AdminRequest(val message: String)
