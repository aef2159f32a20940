/*
 * Holds shared model values: a fallback handler that builds an UnknownCatCmd, plus an SSB width
 * list and default narrow and wide widths.
 */
package com.example.ctrl891.model

/**
 * The unmatched key passed in is quoted in the returned message.
 */
val emptyHandler: (key: String) -> UnknownCatCmd = { cmd ->
    UnknownCatCmd(message = "No Handler found : $cmd")
}

val WIDTH_LIST_SSB = listOf<Int>(
    1500,
    200,
    400,
    600,
    850,
    1100,
    1350,
    1500,
    1650,
    1800,
    1950,
    2100,
    2200,
    2300,
    2400,
    2500,
    2600,
    2700,
    2800,
    2900,
    3000,
    3200,
)

val WIDTH_DEFAULT_SSB_NARROW = 1500

val WIDTH_DEFAULT_SSB_WIDE = 2400
