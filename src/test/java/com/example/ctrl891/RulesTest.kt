/*
 * Checks the program's rules on their own, inside the running context. It covers the parser on raw
 * answers, mode and sideband resolution in CatStore, and the menu table and its defaults. It also
 * covers how outgoing menu and number commands are formatted and range-checked, and how serial
 * reads are joined into lines. The sent helper builds a CatService on a SerialService that is
 * never started. Outgoing commands therefore pile up in the serial queue and come back in send
 * order, without touching the app's radio connection.
 */
package com.example.ctrl891

import com.example.ctrl891.controller.CatCommandInt
import com.example.ctrl891.controller.RestController
import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.METER
import com.example.ctrl891.model.METER_TYPE
import com.example.ctrl891.model.NominalEntry
import com.example.ctrl891.model.RangeEntry
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.UnknownCatCmd
import com.example.ctrl891.service.CatCallback
import com.example.ctrl891.service.CatHook
import com.example.ctrl891.service.CatParser
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CatStore
import com.example.ctrl891.service.CoreService
import com.example.ctrl891.service.ExportService
import com.example.ctrl891.service.MessageRepository
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.SerialService
import com.fazecast.jSerialComm.SerialPort
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class RulesTest : AppTest() {
    @Autowired lateinit var menuService: MenuService
    @Autowired lateinit var messageService: MessageService
    @Autowired lateinit var coreService: CoreService
    @Autowired lateinit var catHook: CatHook
    @Autowired lateinit var exportService: ExportService
    @Autowired lateinit var messageRepository: MessageRepository

    /** a CatService on a serial port that is never started, so that the queue keeps what would be sent */
    fun sent(block: (CatService) -> Unit): List<String> {
        // A fresh SerialService and a fresh CatStore keep these sends out of the shared
        // application state.
        val serial = SerialService(messageService, coreService)
        block(CatService(serial, messageService, menuService, coreService, CatParser(), catHook, CatStore()))
        return serial.blockingQueue.toList()
    }

    @Test
    fun `parser picks the longest code, reads the value by type and keeps named menu items as menu values`() {
        // "PC-05" gives -5 through toInt. "EX07072" gives BFO_SIDE_CW "AUTO" and also IntValue
        // EX0707 2, because a named menu item is parsed a second time as a menu value. "EX02034"
        // gives only EX0203, since that entry is already the menu entry. "RM1123" gives meter 1,
        // which is S, with value 123.
        val lines = listOf("PC-05", "NA01", "PA00", "ID0650", "EX07072", "EX11072", "EX150103", "KP12", "RM1123",
            "IF001007074000+015010200000", "EX02034", "EX1202-15", "XX1", "IF00", "PCabc", "EX0")
        // The unknown results come from several cases. "XX1" matches no code. "PCabc" fails toInt,
        // and "IF00" fails in its handler. In "EX0" the rest is too short for the four-digit item
        // number. Each failure is caught and becomes UnknownCatCmd, which is never parsed a second
        // time.
        assertEquals(listOf(
            IntValue("POWER_CONTROL", -5), BooleanValue("NARROW", true), BooleanValue("IPO", true),
            StringValue("IDENTIFICATION", "0650"), StringValue("BFO_SIDE_CW", "AUTO"), IntValue("EX0707", 2),
            StringValue("BFO_SIDE_SSB", "AUTO"), IntValue("EX1107", 2), IntValue("EQ1_FREQ", 300), IntValue("EX1501", 3),
            IntValue("CW_KEY_PITCH", 420), METER(METER_TYPE.S, 123),
            IF("INFORMATION", 7074000, "2", true, 150), IntValue("EX0203", 4), IntValue("CONTOUR_LEVEL", -15), IntValue("EX1202", -15),
            UnknownCatCmd(rawBody = "XX1"), UnknownCatCmd(rawBody = "IF00"), UnknownCatCmd(rawBody = "PCabc"),
            UnknownCatCmd(rawBody = "EX0"),
        ), CatParser().parseLines(lines))
    }

    @Test
    fun `mode with sideband resolves AUTO by frequency and gives the flrig names`() {
        val store = CatStore()
        // Every call adds its lines to the same store before resolving, so later calls see the
        // earlier values.
        fun mode(vararg lines: String) = store.apply { put(CatParser().parseLines(lines.toList())) }.determineModeWithSideband()
        mode("MD02", "EX11072", "IF001007074000+000000200000")
        // Mode 2 with SSB side EX1107 = 2 (AUTO) at 7074000 resolves to LSB, while sideWithAutoKt
        // stays "AUTO".
        assertEquals(listOf("LSB", "LSB", "AUTO"), mode().let { listOf(it.mode, it.modeFlrig, it.sideWithAutoKt) })
        // Changing only the frequency to 14074000 turns the same AUTO setting into USB.
        assertEquals(listOf("USB", "USB"), mode("IF001014074000+000000200000").let { listOf(it.mode, it.modeFlrig) })
        // CW with EX0707 = 1 gives the name CW-L.
        assertEquals(listOf("CW", "CW-L"), mode("MD03", "EX07071").let { listOf(it.mode, it.modeFlrig) })
    }

    @Test
    fun `menu table entries`() {
        val timing = menuService.findEntry("0101") as RangeEntry
        assertEquals(listOf(20, 4000, 20, "msec", "300"), listOf(timing.min, timing.max, timing.step, timing.unit, timing.default))
        val weight = menuService.findEntry("0403") as RangeEntry
        assertEquals(listOf(25, 45, true), listOf(weight.min, weight.max, weight.decimal))
        val keyer = menuService.findEntry("0401") as NominalEntry
        assertEquals(listOf("OFF", "BUG", "ELEKEY-A", "ELEKEY-B", "ELEKEY-Y", "ACS"), keyer.values.map { it.value })
        val hcut = menuService.findEntry("1103") as RangeEntry
        assertEquals(listOf(700, 4000, true, 2), listOf(hcut.min, hcut.max, hcut.filter, hcut.digits))
        // Defaults come back as strings. Item 0203 gives "8", the value the radio tests restore.
        assertEquals(listOf("4", "11", "0", "3", "300", "8"), listOf("0701", "0703", "0603", "0401", "0101", "0203")
            .map { exportService.getEntryDefault(menuService.findEntry(it)!!) })
    }

    @Test
    fun `menu values are padded, signed and checked before they are sent`() {
        // Each accepted set is followed by a bare read-back of the same item. A value outside the
        // item's range or list, or an unknown item, sends nothing. Item 1202 gets a sign and two
        // digits, as in -5 → "-05". Item 0203 gets two digits, 4 → "04", and item 0401 gets one
        // digit, 3 → "3".
        assertEquals(listOf("EX1202-05", "EX1202", "EX1202+20", "EX1202", "EX020304", "EX0203", "EX04013", "EX0401"), sent {
            it.sendMenuSet("1202", -5)
            it.sendMenuSet("1202", 20)
            it.sendMenuSet("1202", 21) // out of range
            it.sendMenuSet("0203", 4)
            it.sendMenuSet("0401", 3)
            it.sendMenuSet("0401", 9) // no such value
            it.sendMenuSet("9999", 1) // no such item
        })
    }

    @Test
    fun `command-i formats the number as the command needs it`() {
        // Menu-backed commands get a read-back, while AG, KP and MG do not. EQ1_FREQ 300 is sent
        // as menu index 03, the inverse of the parser reading "EX150103" as 300. The pitch is sent
        // as an index as well: 700 → "KP40", while "KP12" was read as 420.
        assertEquals(listOf("AG0-05", "EX1202+10", "EX1202", "EX150103", "EX1501", "KP40", "MG040"), sent {
            // Built directly with this test's CatService, so postInt's output lands in the
            // unstarted queue.
            val rest = RestController(messageRepository, serialService, messageService, it, exportService)
            rest.postInt(CatCommandInt("GAIN_AF", -5))
            rest.postInt(CatCommandInt("CONTOUR_LEVEL", 10))
            rest.postInt(CatCommandInt("EQ1_FREQ", 300))
            rest.postInt(CatCommandInt("CW_KEY_PITCH", 700))
            rest.postInt(CatCommandInt("MIC_GAIN", 40))
        })
    }

    @Test
    fun `serial reading joins an answer that arrives in two reads`() {
        // The Python child opens a pseudo-terminal in raw mode and prints the name of its slave
        // side. It then writes "FA0070", waits half a second, and writes "74000;ID0650;". Its 30 s
        // sleep keeps the device open while the reader runs.
        val line = ProcessBuilder("python3", "-c", "import os, pty, time, tty\n" +
            "m, s = pty.openpty(); tty.setraw(s); print(os.ttyname(s), flush=True); time.sleep(1)\n" +
            "os.write(m, b'FA0070'); time.sleep(0.5); os.write(m, b'74000;ID0650;'); time.sleep(30)").start()
        val received = CopyOnWriteArrayList<String>()
        // Reads the slave side on a port thread and collects each line the callback receives.
        SerialService(messageService, coreService).runPortThread(SerialPort.getCommPort(line.inputReader().readLine()),
            object : CatCallback {
                override fun connectionState(connected: Boolean, identified: Boolean) {}
                override fun processCatIn(x: List<String>) { received.addAll(x) }
            })
        waitFor { received.size >= 2 }
        line.destroy()
        // The split answer is joined into one line, the ';' terminators are dropped, and the order
        // is kept.
        assertEquals(listOf("FA007074000", "ID0650"), received)
    }
}
