/*
 * Base for the integration tests: it starts the whole application on a random port and injects the
 * client and the CAT services. It offers HTTP helpers that fail on any status but 200, and
 * waitFor, which polls a condition. connectRadio starts a Python stub radio once per JVM, keeping
 * it in the companion object. It then connects the application to the stub through the admin
 * endpoints and returns only when the radio is identified and menu item EX0203 reads 8. Tests that
 * change EX0203 set it back to 8 so that later calls return quickly.
 */
package com.example.ctrl891

import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CatStore
import com.example.ctrl891.service.SerialService
import com.example.ctrl891.model.IntValue
import java.io.File
import java.time.Duration
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.boot.test.context.SpringBootTest
import org.springframework.http.MediaType
import org.springframework.test.web.reactive.server.WebTestClient

/**
 * base of the tests that run the whole program (one shared context, started through main)
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, useMainMethod = SpringBootTest.UseMainMethod.ALWAYS)
abstract class AppTest {
    /**
     * Injected from the running application context, so the tests share its beans and state with
     * the HTTP endpoints they call.
     */
    @Autowired lateinit var client: WebTestClient
    @Autowired lateinit var catService: CatService
    @Autowired lateinit var catStore: CatStore
    @Autowired lateinit var serialService: SerialService

    /**
     * Lazy because client is lateinit and injected after construction, so an eager initializer
     * would read it too early and throw. The 30 second timeout lets slow radio round trips finish.
     */
    val http: WebTestClient by lazy { client.mutate().responseTimeout(Duration.ofSeconds(30)).build() }

    /**
     * Fails the test unless the status is 200, and returns the body. The !! makes an empty body
     * fail, while get returns "" for one.
     */
    fun post(uri: String, json: String): String = http.post().uri(uri).contentType(MediaType.APPLICATION_JSON)
        .bodyValue(json).exchange().expectStatus().isOk.expectBody(String::class.java).returnResult().responseBody!!

    fun get(uri: String): String = http.get().uri(uri).exchange().expectStatus().isOk
        .expectBody(String::class.java).returnResult().responseBody ?: ""

    /**
     * Calls check every 50 ms until it returns true. Once the deadline of seconds * 1000 ms has
     * passed, the stdlib check throws IllegalStateException("timed out"). With the default of 20 s
     * that is about 400 polls.
     */
    fun waitFor(seconds: Int = 20, check: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!check()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    /** starts stubs/ft891.py once and connects the program to it as a user does */
    fun connectRadio() = synchronized(AppTest) {
        // The stub is started only when the companion holds no process yet. The lock on the
        // companion keeps two callers from starting two stubs.
        if (radio == null) {
            // The stub gets this path as its argument, and the test waits until the path exists
            // before connecting to it.
            val link = File("/dev/ttyUSB7")
            // The script path is built from the basedir system property, so an unset property
            // gives "null/stubs/ft891.py". inheritIO sends the stub's output to the test log, and
            // the shutdown hook destroys the stub when the JVM exits.
            radio = ProcessBuilder("python3", System.getProperty("basedir") + "/stubs/ft891.py", link.path)
                .inheritIO().start().also { p -> Runtime.getRuntime().addShutdownHook(Thread { p.destroy() }) }
            waitFor { link.exists() }
        }
        // Connection is redone only when the radio is not yet found or the serial port is closed.
        // An earlier test may have changed the settings.
        if (!catService.getCheck891_foundRadio() || !serialService.isConnected) {
            // Points the settings at ttyUSB7 with reconnect off, then the next call asks for the
            // connection.
            post("/admin/settings", """{"systemPortName":"ttyUSB7","reconnect":false}""")
            post("/admin/serial-connect", "{}")
            // Up to 30 s for identification and for the first menu value, EX0203, to reach the
            // store.
            waitFor(30) { catService.getCheck891_foundRadio() && catStore.get("EX0203") != null }
            // Waits until no live thread is named StartupBlink.
            waitFor { Thread.getAllStackTraces().keys.none { it.name == "StartupBlink" } }
            // 8 is the default that RulesTest expects for item 0203, and every test that changes
            // EX0203 sets it back to 8.
            waitFor { catStore.get("EX0203") == IntValue("EX0203", 8) }
        }
    }

    companion object {
        /**
         * The one stub process for all subclasses. It stays null until the first connectRadio
         * call.
         */
        var radio: Process? = null
    }
}
