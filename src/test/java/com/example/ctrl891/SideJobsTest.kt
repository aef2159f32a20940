/*
 * Tests the side services. The logbook is checked as ADIF and JSON, and the battery accounting is
 * driven by the radio's TX answers. RigctlService is checked over a TCP socket the test listens
 * on, and the rig.* XML-RPC methods are checked at /RPC2. The rigctl and XML-RPC tests need the
 * stub radio. The battery test feeds answers straight into processCatIn, and the logbook test goes
 * through REST only.
 */
package com.example.ctrl891

import com.example.ctrl891.model.MODE_EX
import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.RigctlService
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType

class SideJobsTest : AppTest() {
    @Autowired lateinit var batteryService: BatteryService
    @Autowired lateinit var rigctlService: RigctlService

    /**
     * Wraps a method and its params in an XML-RPC call and removes all whitespace from the reply.
     * This is why expected replies read "<?xmlversion=...".
     */
    fun rpc(method: String, param: String = ""): String = http.post().uri("/RPC2").contentType(MediaType.TEXT_XML)
        .bodyValue("""<?xml version="1.0"?><methodCall><methodName>$method</methodName><params>$param</params></methodCall>""")
        .exchange().expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!
            .replace(Regex("\\s"), "")

    @Test
    fun `J8 logbook keeps the QSOs as ADIF and JSON`() {
        // Deleting the folder leaves only these two QSOs in the download.
        File("logbook").deleteRecursively()
        for (call in listOf("DL1ABC", "G4XYZ")) {
            post("/log/add", """{"timestamp":1700000000000,"call":"$call","mode":"SSB","band":"40m","freq":"7100000",
                "rst_sent":"59","rst_rcvd":"57","comment":"","name":"Hans","tx_pwr":"100"}""")
        }
        val adi = get("/log/download")
        assertTrue(adi.startsWith("ADIF Export\r\n<adif_ver:5>3.1.1\r\n"))
        // Each field is written as <name:length>value plus a space. The millisecond timestamp
        // becomes an eight-digit qso_date and a four-digit time_on.
        assertTrue(adi.contains("<call:6>DL1ABC <mode:3>SSB <qso_date:8>20231114 <time_on:4>2213 <rst_sent:2>59"))
        assertTrue(adi.contains("<call:5>G4XYZ "))
        // The frequency 7100000 Hz is written as 7.1 MHz, and the empty comment gets length 0.
        assertTrue(adi.contains("<freq:3>7.1 <comment:0> <name:4>Hans <tx_pwr:3>100 <eor>\r\n"))
        assertEquals(2, Regex("\"call\"").findAll(get("/log/logbook")).count())
    }

    @Test
    fun `J9 battery counts tx time from the radio and resets`() {
        post("/admin/battery", """{"capacityTotal":7000}""")
        // PC050 sets 50 W, and RIA1 switches TX on, which starts the timer.
        catService.processCatIn(listOf("PC050", "RIA1"))
        // txStartTime is in ms, so moving it back fakes the time on air.
        batteryService.txStartTime -= 3_600_000 // one hour on air
        catService.processCatIn(listOf("RIA0", "RIA0")) // a second tx off counts nothing
        val info = batteryService.batteryInfo
        assertTrue(info.uptimeTx >= 3_600_000)
        // For the hour at 50 W: 4000 + 2000 - 1000 = 5000.
        assertEquals(4000 + 50 * 40 - 1000, info.capacityUsedTx) // 40 mA per W above 4 A, less the rx draw
        // Posting the settings again resets the used counters to 0.
        val reset = post("/admin/battery", """{"capacityTotal":7000}""")
        assertTrue(reset.contains("\"capacityTotal\":7000,\"capacityUsed\":0,\"capacityUsedTx\":0"))
    }

    @Test
    fun `J10 rigctld follows the radio and tunes it while sync is on`() {
        connectRadio()
        // The test is the server here. It waits up to 30 s for the application to connect to port
        // 14532.
        ServerSocket(14532).use { server ->
            server.soTimeout = 30_000
            server.accept().use { socket ->
                val received = CopyOnWriteArrayList<String>()
                // runCatching ends the reader quietly when the socket closes.
                Thread { runCatching { socket.getInputStream().bufferedReader().lineSequence().forEach { received.add(it) } } }.start()
                val out = socket.getOutputStream().writer()
                // Waits for the mode line sent when the connection opens, then clears it so the
                // next checks see only new lines.
                waitFor { received.any { it.startsWith("M ") } } // the mode at connect
                received.clear()
                get("/ctrl/freq/7074000")
                waitFor { "F 7074000" in received }
                rigctlService.updateMode(MODE_EX("8", "DATA", "DATA", "DATA-L", "LSB", "LSB"))
                waitFor { "M LSB 0" in received }
                rigctlService.updateMode(MODE_EX("3", "CW", "CW", "CW-U", "USB", "USB"))
                waitFor { "M CW 0" in received }
                // The application also polls with "f", and the next line written is taken as its
                // answer.
                waitFor { "f" in received } // polled
                // Answering the poll with a number tunes the radio.
                out.write("10136000\n"); out.flush()
                waitFor { catStore.getFreq() == 10136000 }
                post("/admin/rigctl", """{"syncEnabled":false}""")
                // With sync off, this answer must leave the frequency unchanged. Sync is switched
                // back on afterwards for later tests.
                out.write("14074000\n"); out.flush()
                Thread.sleep(1500)
                assertEquals(10136000, catStore.getFreq())
                post("/admin/rigctl", """{"syncEnabled":true}""")
            }
        }
    }

    @Test
    fun `J11 flrig methods read and set the radio`() {
        connectRadio()
        rpc("rig.set_vfo", "<param><value><double>14074000</double></value></param>")
        // The exact reply, with whitespace stripped, shows that the double value set the VFO.
        waitFor { rpc("rig.get_vfoA") == """<?xmlversion="1.0"?><methodResponse><params><param><value>14074000</value></param></params></methodResponse>""" }
        rpc("rig.set_mode", "<param><value>LSB</value></param>")
        waitFor { rpc("rig.get_mode").contains("<value>LSB</value>") }
        catService.processCatIn(listOf("SH0112"))
        // This SH answer, fed in directly, makes the reported bandwidth 2200.
        assertTrue(rpc("rig.get_bw").contains("<value>2200</value>"))
        catService.processCatIn(listOf("ST1"))
        assertTrue(rpc("rig.get_split").contains("<i4>1</i4>"))
        // Twenty requests run at the same time, and each must still get the right frequency.
        val answers = (1..20).map { CompletableFuture.supplyAsync { rpc("rig.get_vfoA") } }.map { it.join() }
        assertTrue(answers.all { it.contains("<value>14074000</value>") }) // requests parsed at the same time
        assertTrue(rpc("rig.nothing").contains("<name>faultString</name><value>rig.nothing:unknownmethodname</value>"))
    }
}
