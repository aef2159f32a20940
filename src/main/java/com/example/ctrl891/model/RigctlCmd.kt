/*
 * Optional sync flag, which is null when the caller leaves it out.
 */
package com.example.ctrl891.model

data class RigctlCmd(val syncEnabled: Boolean? = null)
