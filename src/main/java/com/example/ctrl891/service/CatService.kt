/*
 * Drives a serial CAT link to a radio: a daemon thread loops on connect requests, checks the
 * radio's identity, loads its state and then blocks while the link stays up. Outgoing commands all
 * pass through sendRaw, which records the last query and hands the text to SerialService. Incoming
 * lines come back through the CatCallback methods: they are parsed, stored, published as messages
 * and passed to the hook. The identity check works by a flag that checkModel sets from the receive
 * path while checkFor891 polls it on the connect thread. start must be called first, since it
 * wires the hook and launches the loop.
 */
package com.example.ctrl891.service

import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.model.CAT_GENERIC_MESSAGE
import com.example.ctrl891.model.CAT_MENU_LOAD_PROGRESS
import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.NominalEntry
import com.example.ctrl891.model.RangeEntry
import com.example.ctrl891.model.StringValue
import com.example.ctrl891.model.UnknownCatCmd
import com.example.ctrl891.model.WIDTH
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class CatService(
    val serialService: SerialService,
    val messageService: MessageService,
    val menuService: MenuService,
    val coreService: CoreService,
    val catParser: CatParser,
    val catHook: CatHook,
    val catStore: CatStore
) : CatCallback {
    private val logger = KotlinLogging.logger {}

    /**
     * Filled from the serial.log property and false when that property is absent.
     */
    @Value("\${serial.log:false}")
    private var log: Boolean = false

    /**
     * Holds the connect-loop thread that start creates; nothing else in this class reads it.
     */
    private var executionThread: Thread? = null
    val QUERY_AFTER_UPDATE_DELAY_TIME = 100L
    /**
     * Set by requestConnect or reconnect and cleared by the loop once it picks up the request, so
     * each request leads to one connect attempt.
     */
    private var isRequestConnect = false
    private var isConnecting = false
    private val reconnectSleeptime = 5000L
    private val requestConnectSleeptime = 1000L
    /**
     * Passed to serialService.connect and reset to zero after a successful session or while idle,
     * so it counts only back-to-back failed attempts.
     */
    var connectAttemptCount = 0
    val sleeptime = 40L

    /**
     * Keeps the last text sent, so that a parse warning can name the query that the unparsable
     * reply probably answers.
     */
    var lastQuery = ""

    fun start() {
        catHook.start(this)

        logger.info("start")
        logger.info("reconnect = " + isReconnect())
        if (isReconnect()) {
            isRequestConnect = true
        }
        // The one-second delay lets startup finish before the first attempt; isDaemon keeps this
        // endless loop from holding the JVM open.
        executionThread = thread(
            start = true, isDaemon = true,
            name = "CatService"
        ) {
            Thread.sleep(1000)
            runConnectLoop()
        }
    }

    fun isReconnect(): Boolean = coreService.isReconnect

    fun requestConnect() {
        isRequestConnect = true
    }

    fun disconnect() {
        serialService.disconnect()
    }

    /**
     * Never returns. One pass handles a pending request by running a whole session in
     * connectAndBlock. When reconnect is on, it waits five seconds and queues a new request, so a
     * dropped link is retried without limit.
     */
    fun runConnectLoop() {
        connectAttemptCount = 0
        while (true) {
            if (isRequestConnect) {
                isConnecting = true
                isRequestConnect = false
                val connectSuccess = connectAndBlock()
                // Example: two failed attempts leave the count at 2, and a success sets it back to
                // 0.
                connectAttemptCount++
                if (connectSuccess) {
                    connectAttemptCount = 0
                }
                isConnecting = false
                isRequestConnect = false
                if (isReconnect()) {
                    Thread.sleep(reconnectSleeptime)
                    isRequestConnect = true
                }
            } else {
                // With no request pending it polls once a second, and the zeroed count means the
                // next requested attempt starts fresh.
                Thread.sleep(requestConnectSleeptime)
                connectAttemptCount = 0
            }
        }
    }

    /**
     * Returns false if the port fails to open or the radio does not identify itself in time. On
     * success it returns only after the session has ended, because connectedBlock waits until the
     * link drops.
     */
    fun connectAndBlock(): Boolean {
        if (serialService.connect(this, connectAttemptCount)) {
            // Gives the freshly opened port a second before the identification query is sent.
            Thread.sleep(1000)
            if (!checkFor891()) {
                disconnect()
                return false
            }
            connectionState(true, true)
            messageService.addCatMessage(CAT_GENERIC_MESSAGE(text = "connected to 891"))
            connectedBlock()
            return true
        }

        return false
    }

    /**
     * Turns on auto information so the radio reports changes unprompted, queries the full state,
     * starts the blink, and then polls the connection every two seconds until it closes.
     */
    fun connectedBlock() {
        sendUpdate(CatCommandList.AUTO_INFORMATION, "1")
        Thread.sleep(100)
        loadState()
        Thread.sleep(100)

        runStartupBlink()

        while (serialService.isConnected) {
            Thread.sleep(2000)
        }
    }

    fun sendQuery(c: CatCommandList) {
        sendRaw(c.code)
    }

    fun sendQueryMenu(id: String) {
        sendRaw("EX$id")
    }

    fun sendUpdate(c: CatCommandList, value: String) {
        sendRaw(c.code + value)
    }

    fun sendUpdateMultiline(value: String) {
        sendRaw(value)
    }

    /**
     * The pause before the read-back gives the radio time to apply the new value before it is
     * queried.
     */
    fun sendUpdateAndQuery(c: CatCommandList, value: String) {
        sendRaw(c.code + value)
        Thread.sleep(QUERY_AFTER_UPDATE_DELAY_TIME)
        sendRaw(c.code)
    }

    /**
     * Unknown ids and entry types other than these two send nothing. A signed range gets an
     * explicit sign plus digits-1 digits; for example, min -5, digits 3 and value -7 give "-07",
     * and 7 gives "+07". An unsigned range with digits 3 and value 5 gives "005".
     */
    fun sendMenuSet(id: String, value: Int) {
        val e = menuService.findEntry(id)
        if (e == null) {
            return
        }

        if (e is RangeEntry) {
            val min = e.min
            val max = e.max
            val digits = e.digits
            // When filter is true the range check is skipped and any value is sent.
            if (e.filter == false && (value > max || value < min)) {
                logger.warn("Skip invalid value $value for menu entry $id (min=${e.min}, max=${e.max})")
                return
            }
            val num = if (min < 0) {
                (if (value >= 0) "+" else "-") + (if (value >= 0) value else 0 - value).toString().padStart(
                    digits - 1,
                    '0'
                )
            } else {
                value.toString().padStart(digits, '0')
            }
            sendMenuAndQuery(id, num)
        } else if (e is NominalEntry) {
            val digits = e.digits
            val keys = e.values.map { it.key }
            // A nominal value must be one of the entry's keys; anything else is only logged.
            if (!keys.contains(value)) {
                logger.warn("Skip invalid value $value for menu entry $id (allowed values = $keys)")
                return
            }
            sendMenuAndQuery(id, value.toString().padStart(digits, '0'))
        }
    }

    /**
     * Same as sendMenuAndQuery, but the id is sent without the EX prefix, so it must already be a
     * complete command code.
     */
    fun sendMenuAndQueryRaw(id: String, num: String) {
        sendRaw(id + num)
        Thread.sleep(QUERY_AFTER_UPDATE_DELAY_TIME)
        sendRaw(id)
    }

    fun sendMenuAndQuery(id: String, num: String) {
        sendRaw("EX" + id + num)
        Thread.sleep(QUERY_AFTER_UPDATE_DELAY_TIME)
        sendRaw("EX$id")
    }

    fun sendBoolean(c: CatCommandList, enabled: Boolean) {
        val a = if (enabled) 1 else 0
        sendRaw(c.code + a)
    }

    /**
     * Pads the frequency to nine digits, so 7100000 is sent as FA007100000, or as FB007100000 for
     * the B side.
     */
    fun setFreq(f: Int, isA: Boolean = true) {
        val fs = f.toString().padStart(9, '0')
        if (isA) {
            sendRaw("FA$fs")
        } else {
            sendRaw("FB$fs")
        }
    }

    /**
     * Zero sends RC. Other values send their size padded to four digits, RD when negative and RU
     * when positive, so -50 gives RD0050.
     */
    fun setClar(f: Int) {
        if (f == 0) {
            sendRaw("RC")
        } else {
            val isNeg = f < 0
            val f2 = if (isNeg) f * -1 else f
            val fs = f2.toString().padStart(4, '0')
            if (isNeg) {
                sendRaw("RD$fs")
            } else {
                sendRaw("RU$fs")
            }
        }
    }

    fun sendPublic(t: String) {
        sendRaw(t)
    }

    private fun sendRaw(t: String) {
        this.lastQuery = t
        serialService.send(t)
    }

    //3 - CW
    //4 - FM
    //5 - AM
    //1 / 0 - LSB / USB
    fun setMode(m: String) {
        sendRaw("MD0$m")
        Thread.sleep(QUERY_AFTER_UPDATE_DELAY_TIME)
    }

    /**
     * Queries every command not marked skipRefresh, with a short gap between sends, then queries
     * the blink menu entry so the store holds its value before runStartupBlink reads it.
     */
    fun loadState() {
        Thread.sleep(100)
        CatCommandList.values().filter { !it.skipRefresh }.forEach { c ->
            Thread.sleep(sleeptime)
            sendQuery(c)
        }
        Thread.sleep(sleeptime)
        sendQueryMenu(blinkId)
        Thread.sleep(sleeptime)
    }

    /**
     * Sends one menu query per entry and posts progress after each one. The replies arrive later
     * through processCatIn.
     */
    fun loadMenuState() {
        val total = menuService.entries.size
        var count = 0
        menuService.entries.forEach {
            logger.debug("load ${it.id} ${it.name}")
            Thread.sleep(sleeptime)
            sendQueryMenu(it.id)
            count++
            messageService.addCatMessage(CAT_MENU_LOAD_PROGRESS(count = count, total = total))
        }
    }

    fun exportMenuState() {
        val total = menuService.entries.size
        var count = 0
        menuService.entries.forEach {
            logger.debug("load ${it.id} ${it.name}")
            Thread.sleep(sleeptime)
            sendQueryMenu(it.id)
            count++
            messageService.addCatMessage(CAT_MENU_LOAD_PROGRESS(count = count, total = total))
        }
    }

    /**
     * Any report of a lost connection also closes the port, which ends the wait loop in
     * connectedBlock.
     */
    override fun connectionState(connected: Boolean, identified: Boolean) {
        val m = CAT_STATE(connected = connected, identified = identified)
        messageService.addCatMessage(m)
        catHook.connectionState(m)

        if (!connected) {
            serialService.disconnect()
        }
    }

    /**
     * The store is updated before the mode is derived, so determineModeWithSideband sees the MODE
     * value from this same batch; it adds one derived entry for each MODE command.
     */
    override fun processCatIn(x: List<String>) {
        val commands = catParser.parseLines(x)
        commands.forEach { c -> if (c is UnknownCatCmd) logger.warn("Could not parse: $x - Q=$lastQuery") }
        checkModel(commands)
        catStore.put(commands)
        val modes = commands.filter { it.cmd == "MODE" }.map { catStore.determineModeWithSideband() }
        val commandsWithModes = commands + modes
        messageService.addCatMessages(commandsWithModes)
        catHook.processCommand(commandsWithModes)

        // A reported WIDTH change triggers a NARROW query.
        commands.forEach { c ->
            if (c is WIDTH) {
                sendQuery(CatCommandList.NARROW)
            }
        }
    }


    /******************************** 891 ident ********************************/
    private val check891_sleeptime = 100L
    private val check891_attempts = 20
    private var check891_foundRadio = false
    private var waitForQuery: CatCommandList? = null

    fun getCheck891_sleeptime() = check891_sleeptime
    fun getCheck891_attempts() = check891_attempts
    fun getCheck891_foundRadio() = check891_foundRadio
    fun setCheck891_foundRadio(check891_foundRadio: Boolean) {
        this.check891_foundRadio = check891_foundRadio
    }

    fun getWaitForQuery() = waitForQuery
    fun setWaitForQuery(waitForQuery: CatCommandList?) {
        this.waitForQuery = waitForQuery
    }

    /**
     * Resets the flag, sends the identification query and polls every 100 ms. After 21 polls
     * without a match, about 2.1 seconds, it gives up and clears the awaited query.
     */
    fun checkFor891(): Boolean {
        setCheck891_foundRadio(false)
        setWaitForQuery(CatCommandList.IDENTIFICATION)
        sendQuery(CatCommandList.IDENTIFICATION)
        var count = 0
        while (!getCheck891_foundRadio()) {
            Thread.sleep(getCheck891_sleeptime())
            count++
            if (count > getCheck891_attempts()) {
                setWaitForQuery(null)
                return false
            }
        }
        return true
    }

    /**
     * Runs on the receive path for every batch, but acts only while an identification query is
     * pending. The flag it sets is what ends the polling in checkFor891.
     */
    private fun checkModel(lines: List<CatCommand>) {
        val q = getWaitForQuery()
        if (q != null) {
            val id = lines
                .filter { c -> c.cmd == q.name }
                .filter { c -> c is StringValue && c.value == "0650" }
            if (id.size > 0) {
                logger.info("------- connected to 891 ---------")
                setWaitForQuery(null)
                setCheck891_foundRadio(true)
            }
        }
    }

    /************************* blink *************************/
    val blinkId = "0203"
    val blinkMin = 2
    val blinkMax = 4
    val blinkCycles = 5

    /**
     * The starting value falls back to 0 when the store has no integer for this entry. The blink
     * runs on its own daemon thread, so connectedBlock can go straight on to its wait loop.
     */
    private fun runStartupBlink() {
        val initialState = AtomicReference<Int?>(0)
        val value = catStore.get("EX$blinkId")
        if (value != null && value is IntValue) {
            initialState.set(value.value)
        }
        logger.info("runStartupBlink ${initialState.get()}")
        val count = AtomicReference<Int?>(0)
        thread(
            start = true, isDaemon = true, name = "StartupBlink",
            block = StartupBlink(count, this, initialState)
        )
    }


    /**
     * A name ending in -L, or the name LSB, selects sideband 1; every other name selects 0. For
     * example, "cw-l" becomes CW, so MD03 is sent and then the BFO_SIDE_CW code with 1. AM and FM
     * ignore the sideband, and names that match no case send nothing.
     */
    fun setModeFromString(name: String) {
        val p = name.uppercase()
        val isLower = p.endsWith("-L") || p == "LSB"
        val sideNumber = if (isLower) 1 else 0
        var p1 = p.removeSuffix("-L").removeSuffix("-U")
        when (p1) {
            "AM" -> {
                setMode("5")
            }

            "FM" -> {
                setMode("4")
            }

            "CW" -> {
                setMode("3")
                sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_CW.code, sideNumber.toString())
            }

            "LSB", "USB" -> {
                setMode("1")
                sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_SSB.code, sideNumber.toString())
            }

            "RTTY" -> {
                setMode("6")
                sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_RTTY.code, sideNumber.toString())
            }

            "DATA" -> {
                setMode("8")
                sendMenuAndQueryRaw(CatCommandList.BFO_SIDE_DATA.code, sideNumber.toString())
            }
        }
    }

}
