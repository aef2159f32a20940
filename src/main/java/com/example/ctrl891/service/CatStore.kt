/*
 * Keeps the most recent CAT command values, keyed by command string, and derives the radio's
 * frequency and mode from them. put stores or replaces entries, and get or getMapped read them
 * back. determineModeWithSideband turns the MODE value into a base mode. It adds a sideband from
 * that mode's BFO_SIDE setting, resolving "AUTO" by frequency.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.MODE_EX
import com.example.ctrl891.model.StringValue
import java.util.Collections
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class CatStore {
    private val logger = KotlinLogging.logger {}

    /**
     * Wrapped with Collections.synchronizedMap so that single put and get calls from different
     * threads do not corrupt the map; iterating over it still requires synchronizing on the map
     * itself.
     */
    val state = Collections.synchronizedMap(mutableMapOf<String, CatCommand>())

    fun put(x: List<CatCommand>) {
        // Entries with the same cmd overwrite earlier ones, including duplicates within the same
        // list, so the last one wins.
        x.forEach {
            state[it.cmd] = it
        }
    }

    fun get(cmd: String): CatCommand? {
        return state[cmd]
    }

    fun getMapped(cmd: CatCommandList): CatCommand? {
        return state[cmd.code]
    }

    /**
     * @param isA optionally select input A or B, defaults to A
     */
    fun getFreq(isA: Boolean = true): Int? {
        val information = if (isA) get("INFORMATION") else get("INFORMATION2")
        // Returns null when the entry is missing or is not an IF.
        return (information as? IF)?.freq
    }

    /** mapping from mode id to name & id for sideband */
    data class ModeExId(val name: String, val id: String)

    /**
     * Only these four base modes have a sideband setting, so FM, AM and "?" find no entry and get
     * an empty sideband.
     */
    val mapModeToSideExId = listOf(
        ModeExId("SSB", "BFO_SIDE_SSB"),
        ModeExId("CW", "BFO_SIDE_CW"),
        ModeExId("RTTY", "BFO_SIDE_RTTY"),
        ModeExId("DATA", "BFO_SIDE_DATA"),
    )

    /**
     * @param isA optionally select input A or B, defaults to A
     */
    fun determineModeWithSideband(isA: Boolean = true): MODE_EX {
        @Suppress("LocalVariableName")
        val MODE = get("MODE")

        /**
         * A missing MODE entry, or one that is not a StringValue, becomes "-", which the when
         * below maps to "?".
         */
        val modeId = (MODE as? StringValue)?.value ?: "-"

        /**
         * Several ids share a base mode; for example, "1" and "2" are both SSB, and "3" and "7"
         * are both CW.
         */
        val modeNoSideband = when (modeId) {
            "1" -> "SSB"
            "2" -> "SSB"
            "3" -> "CW"
            "4" -> "FM"
            "5" -> "AM"
            "6" -> "RTTY"
            "7" -> "CW"
            "8" -> "DATA"
            "9" -> "RTTY"
            "B" -> "FM"
            "C" -> "DATA"
            "D" -> "AM"
            else -> "?"
        }

        val freq = getFreq(isA)

        /**
         * Finds the setting command for this base mode and reads its string value; a missing
         * mapping, a missing entry or a non-StringValue all give "".
         */
        var sidebandType = mapModeToSideExId.firstOrNull { it.name == modeNoSideband }?.let {
            get(it.id)
        }.let {
            if (it is StringValue) {
                it.value
            } else {
                ""
            }
        }

        /**
         * Keeps the raw value, which may still be "AUTO", before it is resolved below.
         */
        val sidebandWithAuto = sidebandType

        // if sideband is "auto", than determine lsb vs usb by frequency
        if (sidebandType == "AUTO") {
            // For example, 7_074_000 gives "LSB" and 14_074_000 gives "USB"; with no known
            // frequency the sideband is "".
            sidebandType = if (freq == null) {
                ""
            } else if (freq < 10_000_000) {
                "LSB"
            } else {
                "USB"
            }
        }

        /**
         * Only SSB is reported by its sideband name, such as "USB"; every other mode keeps its
         * base name.
         */
        val modeWithSideband = if (modeNoSideband == "SSB") {
            sidebandType
        } else {
            modeNoSideband
        }

        /**
         * For example, mode "3" with a CW sideband of "LSB" gives "CW-L"; any other sideband
         * value, including "", selects the upper variant.
         */
        val modeFlrig = when(modeNoSideband) {
            "SSB" -> {
                // use "LSB" or "USB"
                if (sidebandType == "LSB") "LSB" else "USB"
            }
            "CW", "DATA", "RTTY" -> {
                // use "CW-L" or "CW-U", etc
                modeNoSideband + (if (sidebandType == "LSB") "-L" else "-U")
            }
            else -> modeNoSideband
        }

        return MODE_EX(
            modeId = modeId,
            mode = modeWithSideband,
            modeNoSidebandKt = modeNoSideband,
            modeFlrig = modeFlrig,
            sideKt = sidebandType,
            sideWithAutoKt = sidebandWithAuto
        )
    }
}
