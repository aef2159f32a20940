/*
 * Startup tests. The settings file 891ctrl.properties must hold a serial port key, the menu table
 * must have 157 entries, and state-info must report a build number. A settings file that lacks the
 * port key must be reloaded and rewritten when settings are saved. The browser interface must be
 * served as HTML under both /ui and /ui/.
 */
package com.example.ctrl891

import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.service.CoreService
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.MediaType

class StartTest : AppTest() {
    @Autowired lateinit var menuService: MenuService
    @Autowired lateinit var coreService: CoreService

    @Test
    fun `J1 start writes the settings file and loads the menu table`() {
        assertTrue(File("891ctrl.properties").readText().contains("serial.comPortName="))
        assertEquals(157, menuService.entries.size)
        assertTrue(get("/admin/state-info").contains("\"buildNr\":\"2"))
        // Overwrites the file with only a reconnect line, so loadProperties must cope with the
        // missing port entry.
        File("891ctrl.properties").writeText("serial.reconnect=true\n") // a settings file without the port entry
        coreService.loadProperties()
        post("/admin/settings", """{"reconnect":false}""")
        // Saving the settings rewrites the file with the new reconnect value.
        assertTrue(File("891ctrl.properties").readText().contains("serial.reconnect=false"))
        // Sets the port back to ttyUSB7 so that the radio tests find it configured.
        post("/admin/settings", """{"systemPortName":"ttyUSB7","reconnect":false}""")
    }

    @Test
    fun `J2 browser interface page under ui and ui slash`() {
        for (uri in listOf("/ui", "/ui/")) {
            // Both paths must return HTML that references /admin/state-info.
            client.get().uri(uri).exchange().expectStatus().isOk
                .expectHeader().contentTypeCompatibleWith(MediaType.TEXT_HTML)
                .expectBody(String::class.java).value { assertTrue(it.contains("/admin/state-info")) }
        }
    }
}
