/*
 * Runs one serial CAT link. connect finds the configured port by its system name and starts a
 * daemon thread that sets 8N1 with no flow control, opens the port and stays in readLoop until the
 * port fails or closes, reporting open and close through CatCallback and MessageService. Outgoing
 * commands go through send into blockingQueue and are written one at a time by the SendQueue
 * thread, so start (via init) must run before queued commands reach the wire. currentComPort is
 * shared: the port thread sets and clears it, the send thread writes to it, and isConnected is
 * derived from it.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_GENERIC_ERROR
import com.example.ctrl891.model.PortInfo
import com.fazecast.jSerialComm.SerialPort
import jakarta.annotation.PreDestroy
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Component
import org.springframework.stereotype.Service
import java.nio.charset.Charset
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

@Service
@Component
class SerialService(
    val messageService: MessageService,
    val coreService: CoreService
) {
    private val logger = KotlinLogging.logger {}

    @Value("\${serial.log:false}")
    private var log = false

    @Value("\${serial.baudrate:0}")
    private var baudrate = 0

    val comPortName get() = coreService.comPortName

    /**
     * Set only after openPort succeeds, and cleared when the read loop ends or disconnect runs.
     */
    var currentComPort: SerialPort? = null

    val isConnected: Boolean
        get() = currentComPort != null

    val blockingQueue: BlockingQueue<String> = LinkedBlockingDeque()

    /**
     * Limits the "not configured" warning to a single message until a non-blank port name is seen
     * again.
     */
    var comPortNotConfiguredWarning = false

    fun init() {
        listPorts()
        start()
    }

    fun start() {
        logger.info("start send queue")
        logger.info("log debug = $log")
        // Each call adds another consumer thread; the 30 ms pause spaces consecutive commands on
        // the line.
        thread(start = true, name = "SendQueue", isDaemon = true) {
            while (true) {
                val c = blockingQueue.take()
                sendInternal(c)
                Thread.sleep(30)
            }
        }
    }

    @PreDestroy
    fun destroy() {
        logger.info("shutdown")
        disconnect()
    }

    fun disconnect() {
        currentComPort?.let { p ->
            p.closePort()
            currentComPort = null
        }
    }

    fun send(t: String) {
        // Trimming first lets the ';' check in sendInternal see the real last character.
        val t1 = t.trim()
        blockingQueue.add(t1)
    }

    fun sendInternal(t: String) {
        if (currentComPort != null) {
            var s = t
            // A missing terminator is appended, so "FA" goes out as "FA;"; with no open port the
            // command is logged and dropped, not requeued.
            if (!s.endsWith(";")) s = s + ";"
            if (log) logger.info("CAT OUT $s")
            val b = s.toByteArray()
            currentComPort?.writeBytes(b, b.size.toLong())
        } else {
            logger.warn("com port not connected")
        }
    }

    var showProperties = true

    var zeroByteDetected = false

    fun listPorts(): List<PortInfo> {
        logger.info("List all serial ports")
        val comPorts = SerialPort.getCommPorts()
        val ports = comPorts.map { listPortInfo(it) }
        if (ports.isEmpty()) {
            logger.warn("No serial ports found")
        }
        return ports.sortedWith(PortNameComparator())
    }

    fun listPortInfo(p: SerialPort): PortInfo {
        logger.info(
            "name=${p.systemPortName}, portDescription=${p.portDescription} " +
                    ", systemPortPath=${p.systemPortPath}" +
                    ", portLocation=${p.portLocation}" +
                    ", descriptivePortName=${p.descriptivePortName}"
        )
        return PortInfo(p.systemPortName, p.systemPortPath, p.portLocation, p.portDescription, p.descriptivePortName)
    }

    /**
     * Returns true as soon as the port thread is launched, not when the port opens; opening is
     * reported later through connectionState. The connect message is logged only on attempt 0, and
     * the not-found warning on attempts 0, 10, 20 and so on.
     */
    fun connect(catCallback: CatCallback, attemptCount: Int = 0): Boolean {
        val pn = comPortName
        return if (pn == null || pn.trim().isEmpty()) {
            if (!comPortNotConfiguredWarning) {
                val text = "com port not configured"
                logger.warn(text)
                messageService.addCatMessage(
                    CAT_GENERIC_ERROR(
                        text = text
                    )
                )
                comPortNotConfiguredWarning = true
                false
            } else {
                false
            }
        } else {
            comPortNotConfiguredWarning = false
            if (attemptCount == 0) {
                logger.info("connect to com port '$pn'")
            }
            val comPorts = SerialPort.getCommPorts()
            val comPort = comPorts.firstOrNull { it.systemPortName == pn }
            if (comPort != null) {
                runPortThread(comPort, catCallback)
                true
            } else {
                if (attemptCount % 10 == 0) {
                    val text = "com port not found: $pn"
                    logger.warn(text)
                    messageService.addCatMessage(
                        CAT_GENERIC_ERROR(
                            text = text
                        )
                    )
                }
                false
            }
        }
    }

    fun runPortThread(comPort: SerialPort, catCallback: CatCallback) {
        thread(start = true, name = "SerialService", isDaemon = true) {
            runPort(comPort, catCallback)
        }
    }

    fun portOpened(comPort: SerialPort, catCallback: CatCallback) {
        currentComPort = comPort
        catCallback.connectionState(connected = true)
    }

    fun portClosed(catCallback: CatCallback) {
        currentComPort = null
        messageService.addCatMessage(
            CAT_GENERIC_ERROR(text = "serial port disconnected")
        )
        catCallback.connectionState(connected = false)
    }

    fun runPort(comPort: SerialPort, catCallback: CatCallback) {
        // A baudrate property of 0 or below falls back to 38400.
        val newBaudRate = if (baudrate > 0) baudrate else 38400
        val newDataBits = 8
        val newStopBits = SerialPort.ONE_STOP_BIT
        val newParity = SerialPort.NO_PARITY

        // Cleared after the first run, so later reconnects do not log the settings again.
        if (showProperties) {
            logger.info("set com port properties")
            logger.info("BaudRate=${newBaudRate}")
            logger.info("DataBits=${newDataBits}")
            logger.info("StopBits=${newStopBits}")
            logger.info("Parity=${newParity}")
            logger.info("FlowControl=${SerialPort.FLOW_CONTROL_DISABLED}")
            showProperties = false
        }

        comPort.setComPortParameters(newBaudRate, newDataBits, newStopBits, newParity)
        comPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED)

        var listener = PortDisconnectedListener()
        comPort.addDataListener(listener)

        // A failed open is only logged; currentComPort stays null and the callback is not told.
        val co = comPort.openPort()
        if (co) {
            portOpened(comPort, catCallback)
            try {
                readLoop(comPort, catCallback)
            } catch (e: Exception) {
                logger.info("Port error", e)
            } finally {
                comPort.closePort()
                comPort.removeDataListener()
                portClosed(catCallback)
            }
        } else {
            logger.error("Could not open port")
        }
    }

    private fun readLoop(comPort: SerialPort, catCallback: CatCallback? = null) {
        var rest = "" // an answer not yet ended by ';'
        while (true) {
            // Polls every 20 ms; a result of -1 is not 0, so it also leaves this wait.
            while (comPort.bytesAvailable() == 0) {
                Thread.sleep(20)
            }
            val bc = comPort.bytesAvailable()
            // The count is queried again rather than taken from bc; -1 ends the loop so runPort's
            // finally block cleans up.
            if (comPort.bytesAvailable() == -1) {
                if (log) logger.info("Port was closed")
                break
            }
            val readBuffer = ByteArray(bc)
            val numRead: Int = comPort.readBytes(readBuffer, readBuffer.size.toLong())
            // A lone zero byte is reported as disconnected but reading continues; longer buffers
            // that start with a zero byte are skipped entirely.
            if (numRead == 1 && readBuffer[0].toInt() == 0) {
                if (catCallback != null) {
                    catCallback.connectionState(connected = false)
                }
            } else if (readBuffer[0].toInt() != 0) {
                val s = rest + String(readBuffer, Charset.defaultCharset())
                // Unterminated text is carried over: rest "" plus "FA00014074000;IF00" leaves rest
                // "IF00" and d ["FA00014074000"]. With no ';' at all, rest keeps the whole text
                // and d is empty.
                rest = s.substringAfterLast(";")
                val d = s.substringBeforeLast(";", "").trim().split(";").filterNot { it.isEmpty() }
                try {
                    // Answers starting with "RM" are left out of the debug log. An exception from
                    // processCatIn is logged and the loop keeps reading.
                    d.forEach { if (!it.startsWith("RM") && log) logger.debug("<<<< '$it'") }
                    if (d.isNotEmpty() && catCallback != null) {
                        catCallback.processCatIn(d)
                    }
                } catch (ex: Exception) {
                    logger.error("CAT error", ex)
                }
            }
        }
    }
}
