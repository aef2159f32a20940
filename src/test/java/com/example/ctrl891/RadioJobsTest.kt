/*
 * End-to-end tests against the stub radio. They cover connecting and identifying, the RSocket
 * message stream, the /ctrl command endpoints, menu export and import, and saving and loading the
 * message state. Results are read back from CatStore and MessageRepository after polling with
 * waitFor, because the answers arrive asynchronously through the serial link. Tests that change
 * menu item 0203 end by setting it back to 8, the value connectRadio waits for.
 */
package com.example.ctrl891

import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.WIDTH
import com.example.ctrl891.service.MessageRepository
import java.io.File
import java.net.URI
import java.time.Duration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.web.server.LocalServerPort
import org.springframework.messaging.rsocket.RSocketRequester
import org.springframework.util.MimeTypeUtils

class RadioJobsTest : AppTest() {
    @Autowired lateinit var messageRepository: MessageRepository
    @Autowired lateinit var rsocket: RSocketRequester.Builder
    /**
     * The random port the server runs on, needed to build the websocket URI.
     */
    @LocalServerPort var port = 0

    @Test
    fun `J3 connects to the radio, identifies it and loads its state`() {
        connectRadio()
        assertTrue(get("/admin/state-info").contains("\"comPortName\":\"ttyUSB7\",\"connected\":true"))
        // Messages are keyed by their cmd, which is the class name CAT_STATE here.
        assertEquals(CAT_STATE(connected = true, identified = true), messageRepository.data["CAT_STATE"]?.cat)
        // Read from the radio's "ID0650" answer by the parser's longest-prefix rule.
        assertEquals(StringValue("IDENTIFICATION", "0650"), catStore.get("IDENTIFICATION"))
        assertTrue(catStore.get("INFORMATION") is IF)
    }

    @Test
    fun `J4 message stream replays the latest messages, then streams new ones`() {
        get("/ctrl/ping")
        // The first ping stores a pong that the stream should replay to a new subscriber.
        waitFor { messageRepository.data.containsKey("pong") }
        val requester = rsocket.dataMimeType(MimeTypeUtils.APPLICATION_JSON).websocket(URI("ws://localhost:$port/rsocket"))
        // take(2) keeps the replayed pong and the one from the second ping, which is sent 1 s
        // after subscribing. If the replay is missing, only one arrives and the 20 s block times
        // out.
        val pongs = requester.route("api.v1.messages.stream").retrieveFlux(String::class.java)
            .filter { it.contains("\"pong\"") }
            .take(2).collectList()
            .doOnSubscribe { Thread { Thread.sleep(1000); get("/ctrl/ping") }.start() }
            .block(Duration.ofSeconds(20))!!
        assertEquals(2, pongs.size)
        // The two messages must differ, so the second is not the stored pong sent twice.
        assertTrue(pongs[0] != pongs[1])
        requester.dispose()
    }

    @Test
    fun `J5 radio controls send their CAT commands`() {
        connectRadio()
        get("/ctrl/freq/7100000")
        waitFor { catStore.getFreq() == 7100000 }
        post("/ctrl/command-i", """{"cmd":"MIC_GAIN","value":40}""")
        waitFor { catStore.get("MIC_GAIN") == IntValue("MIC_GAIN", 40) }
        post("/ctrl/command-b", """{"cmd":"IPO","enabled":true}""") // inverse: PA00
        waitFor { catStore.get("IPO") == BooleanValue("IPO", true) }
        // The value is sent as the string "50" but read back as IntValue 50.
        post("/ctrl/command-s", """{"cmd":"POWER_CONTROL","value":"50"}""")
        waitFor { catStore.get("POWER_CONTROL") == IntValue("POWER_CONTROL", 50) }
        // The four-digit menu number becomes the store key "EX0203", because the MENU parser keys
        // a value by the menu code plus the first four digits of the rest.
        post("/ctrl/command-m", """{"cmd":"0203","value":5}""")
        waitFor { catStore.get("EX0203") == IntValue("EX0203", 5) }
        post("/ctrl/width", """{"narrowEnabled":true,"width":12,"widthEnabled":true}""")
        // One request sets both the width index and the narrow flag, and both must come back.
        waitFor { catStore.get("WIDTH") == WIDTH(isUpper = true, width = 12) && catStore.get("NARROW") == BooleanValue("NARROW", true) }
        post("/ctrl/mode", """{"cmd":"MODE","value":"CW-U"}""")
        // CW-U gives MODE "3", and the sideband is set through menu item BFO_SIDE_CW.
        waitFor { catStore.get("MODE") == StringValue("MODE", "3") && catStore.get("BFO_SIDE_CW") == StringValue("BFO_SIDE_CW", "USB") }
        get("/ctrl/clar/-120")
        // The clarifier is checked by the last query sent, not by the store.
        waitFor { catService.lastQuery == "RD0120" }
        post("/ctrl/command-m", """{"cmd":"0203","value":8}""")
        waitFor { catStore.get("EX0203") == IntValue("EX0203", 8) }
    }

    @Test
    fun `J6 menu export writes the radio's values, import sends them back`() {
        connectRadio()
        // Clearing the folder makes the first listed name this export and leaves exactly one
        // "[part]" file later.
        File("menu-export").deleteRecursively()
        // The parser stores these items under their own names as well as under EX1202 and EX0707.
        post("/ctrl/command-m", """{"cmd":"1202","value":-30}""") // items with a name of their own: CONTOUR_LEVEL
        post("/ctrl/command-m", """{"cmd":"0707","value":1}""") // and BFO_SIDE_CW, whose value is "LSB"
        waitFor { catStore.get("CONTOUR_LEVEL") == IntValue("CONTOUR_LEVEL", -30) && catStore.get("BFO_SIDE_CW") == StringValue("BFO_SIDE_CW", "LSB") }
        get("/ctrl/export-menu?changed_only=false&include_title=true")
        // The list comes back as a JSON array, and the first quoted string is taken as the file
        // name.
        val name = get("/ctrl/list-menu").substringAfter("[\"").substringBefore("\"")
        assertTrue(name.startsWith("menu-export [full] "))
        val file = File("menu-export", name)
        // Each line holds the menu code, the value and the item's title.
        assertTrue(file.readLines().containsAll(listOf("EX0203,8,DIMMER LCD", "EX1202,-30,CONTOUR LEVEL", "EX0707,1,CW BFO")))
        post("/ctrl/command-m", """{"cmd":"1202","value":-15}""")
        // Sets 1202 back to -15, its default, so the changed-only export below leaves it out.
        waitFor { catStore.get("EX1202") == IntValue("EX1202", -15) }
        get("/ctrl/export-menu?changed_only=true&include_title=false")
        val part = File("menu-export").listFiles()!!.single { it.name.contains("[part]") }.readText()
        // A changed-only export keeps only items that differ from their defaults. Here that is
        // 0707 at 1, while 1202 at -15 and 0203 at 8 are left out.
        assertTrue("EX0707,1" in part && "EX1202" !in part && "EX0203" !in part) // -15 and 8 are the defaults
        file.writeText("EX0203,3,DIMMER LCD\r\nEX1202,-30,CONTOUR LEVEL\r\nEX0506,1,CAT RATE\r\n") // CAT RATE is never imported
        get("/ctrl/import-menu?name=$name")
        // The edited file is imported, so 0203 goes to 3 and CONTOUR_LEVEL comes back at -30.
        waitFor { catStore.get("EX0203") == IntValue("EX0203", 3) && catStore.get("CONTOUR_LEVEL") == IntValue("CONTOUR_LEVEL", -30) }
        post("/ctrl/command-m", """{"cmd":"0203","value":8}""")
        waitFor { catStore.get("EX0203") == IntValue("EX0203", 8) }
    }

    @Test
    fun `J7 save-state then load-state restores the messages`() {
        // The IF answer is fed straight into processCatIn, so no radio is needed. Its frequency
        // field holds 14074000.
        catService.processCatIn(listOf("IF001014074000+000000200000"))
        waitFor { (messageRepository.data["INFORMATION"]?.cat as? IF)?.freq == 14074000 }
        get("/ctrl/save-state")
        // Emptying the repository proves the restored message comes from the saved state.
        messageRepository.data.clear()
        get("/ctrl/load-state")
        assertEquals(14074000, (messageRepository.data["INFORMATION"]?.cat as IF).freq)
    }
}
