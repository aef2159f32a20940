/*
 * Runs a TCP client for the rigctl text protocol, alternating forever between a primary and a
 * secondary host. Each connection starts three daemon threads. The reader turns numeric replies
 * into frequency updates through CatService. The poller queues "f" queries, and the writer drains
 * blockingQueue onto the socket. All outgoing commands pass through send, which trims them and
 * enqueues them only while connected. The shared volatile stopRequested flag ends a session: the
 * reader sets it at end of stream, connectAndProcess then interrupts the threads and closes the
 * socket. Connection state is published as CAT_RIGCTL messages through MessageService.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_RIGCTL
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.MODE_EX
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class RigctlService (
    val messageService: MessageService,
    val catStore: CatStore) {

    private val logger = KotlinLogging.logger {}

    /**
     * The host values are bound from Spring properties, and both default to localhost; the port
     * and poll interval are kept as text and parsed on each connection.
     */
    @Value("\${rigctl.ip:localhost}")
    private var ip: String? = null

    @Value("\${rigctl.ip2:localhost}")
    private var ip2: String? = null

    @Value("\${rigctl.port:4532}")
    private var port: String? = null

    @Value("\${rigctl.poll_interval:1}")
    private var poll_interval: String? = null

    /**
     * Holds pending command lines; any thread can fill it through send, but only the current
     * connection's writer thread takes from it.
     */
    val blockingQueue: BlockingQueue<String> = LinkedBlockingDeque()
    /**
     * Overwritten from poll_interval at every connect, so a value set through setPollingEnabled
     * lasts only until the next connection.
     */
    var pollingEnabledFlag = true
    var pollingSleepTime: Long = 1000L

    var isConnected = false

    var isStarted = false

    var syncEnabled = true

    var freq1 = 0

    /**
     * Waits 10 seconds before the first connection attempt, then runs startClient on this daemon
     * thread; startClient never returns.
     */
    fun start(catService: CatService) {
        if (ip == null) return
        thread(
            start = true,
            isDaemon = true,
            name = "RigctlService"
        ) {
            Thread.sleep(10000L)
            logger.info("start. ip = $ip")
            startClient(catService)
        }
    }

    fun getIp() = ip
    fun getIp2() = ip2

    /**
     * Checked by the reader, polling, writer and connectAndProcess loops; a true value ends the
     * current session, and it is reset to false after cleanup.
     */
    @Volatile var stopRequested = false

    fun startClient(catService: CatService) {

        // alternate between the primary and the secondary host forever
        while (true) {
            connectAndProcess(catService, ip!!, port!!)
            connectAndProcess(catService, ip2!!, port!!)
        }

    }

    fun connectAndProcess(catService: CatService, ip: String, port: String) {
        // If the port text does not parse as an integer, 4532 stays in effect.
        var p = 4532
        var clientSocket: Socket? = null
        try {
            try {
                p = port.toInt()
            } catch (e: Exception) {
            }

            // If the connection is refused, control jumps to the outer catch, which sends a
            // disconnected message and pauses 5 seconds before the next host is tried.
            clientSocket = Socket(ip, p)
            val out = PrintWriter(clientSocket.getOutputStream(), true)
            val inp = BufferedReader(InputStreamReader(clientSocket.getInputStream()))

            isConnected = true

            messageService.addCatMessage(CAT_RIGCTL(connected = true, enabled = true, pollingEnabled = pollingEnabledFlag, syncEnabled = syncEnabled))
            logger.info("connected to $ip")

            val readerThread = thread(
                start = true,
                isDaemon = true,
                name = "RigctlReaderService"
            ) {
                try {
                    processReader(catService, inp)
                } catch (e: InterruptedException) {
                } catch (e: Exception) {
                    logger.info("END")
                }
            }
            val pollingStartDelayTime = 5000L

            var poll_interval_parsed = 0
            try {
                poll_interval?.let {
                    poll_interval_parsed = it.toInt()
                }
            } catch (e: Exception) {

            }
            // Example: "1" gives 1, so polling is on with a 1000 ms sleep; "0" or unparseable text
            // leaves 0, so polling is off and the loop only sleeps 10000 ms.
            pollingEnabledFlag = poll_interval_parsed != 0
            pollingSleepTime = if (pollingEnabledFlag) poll_interval_parsed * 1000L else 10000L

            val pollingThread = thread(
                start = true,
                isDaemon = true,
                name = "RigctlPollingService"
            ) {
                try {
                    Thread.sleep(pollingStartDelayTime)
                    if (pollingEnabledFlag)
                        logger.info("start polling $poll_interval_parsed")
                    processPolling()
                } catch (e : InterruptedException) {
                }

            }

            val writerStartDelayTime = 5000L

            val writerThread = thread(
                start = true,
                isDaemon = true,
                name = "RigctlWriterService"
            ) {
                try {
                    while (!stopRequested) {
                        val c = blockingQueue.take()
                        out.print(c + "\n")
                        out.flush()
                    }
                } catch (e: InterruptedException) {
                }
            }

            // Pushes the stored frequency and mode so the remote side matches the radio at connect
            // time; the writer thread is already running to send them.
            val d = catStore.get("INFORMATION")
            if (d is IF) {
                val f = d.freq
                sendFreq(f)
            }
            val m = catStore.determineModeWithSideband()
            updateMode(m)

            // This loop blocks until the reader sees end of stream or an error and sets
            // stopRequested.
            while (!stopRequested) {
                Thread.sleep(1000)
            }
            try {
                // The interrupts wake the writer blocked in take and the poller sleeping, so both
                // threads exit through their InterruptedException handlers.
                pollingThread.interrupt()
                readerThread.interrupt()
                writerThread.interrupt()
            } catch (e: Exception) {
                logger.error("", e)
            }

        } catch (e: Exception) {
        }
        clientSocket?.close()


        messageService.addCatMessage(CAT_RIGCTL(connected = false, enabled = true))
        isConnected = false
        // Cleared so that the next connection's loops do not exit immediately.
        stopRequested = false
        Thread.sleep(5000L)
    }

    fun processReader(catService: CatService, inp: BufferedReader) {
        var inputLine: String? = null
        try {
            while (!stopRequested) {
                inputLine = inp.readLine()
                if (inputLine != null) {
                    // "RPRT 1" is logged as an error and "RPRT 0" is ignored. Any other line that
                    // parses as a positive integer, such as "14074000", is taken as a frequency;
                    // anything else is dropped.
                    if (inputLine == "RPRT 1") {
                        logger.info("rigctl error: $inputLine")
                    } else if (inputLine == "RPRT 0") {

                    } else {
                        try {
                            val f = inputLine.toInt()
                            if (f > 0) {
                                if (syncEnabled) {
                                    catService.setFreq(f)
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }

                } else {
                    // A null line means the server closed the stream.
                    break
                }
            }
        } catch (e: Exception) {
        }
        logger.warn("reader end")
        // Setting this flag is what ends the session for every other thread and for
        // connectAndProcess.
        stopRequested = true
    }

    @Throws(InterruptedException::class)
    fun processPolling() {
        while (!stopRequested) {
            if (pollingEnabledFlag) {
                queryFreq()
            }
            // The sleep still runs while polling is disabled, so re-enabling takes effect within
            // one sleep period.
            Thread.sleep(pollingSleepTime)
        }
    }

    fun stop() {

    }

    fun setPollingEnabled(p: Boolean) {
        pollingEnabledFlag = p
    }

    fun sendCurrentFreq() {
        if (syncEnabled) {
            val f = catStore.getFreq()
            f?.let {
                send("F $it")
            }
        }

    }

    fun sendFreq(f: Int) {
        if (syncEnabled) {
            send("F $f")
        }
    }

    fun queryFreq() {
        send("f")
    }

    fun send(t: String) {
        val t1 = t.trim()
        // While disconnected, commands are dropped rather than queued.
        if (isConnected) {
            blockingQueue.add(t1)
        }

    }

    // modes known to rigctl are sent as they are, all others fall back to the sideband
    fun updateMode(it: MODE_EX) {
        // Example: mode "USB" sends "M USB 0"; any mode outside the list sends its sideKt value
        // instead. The trailing 0 is the passband argument.
        val s = when (it.mode) {
            "CW", "AM", "FM", "USB", "LSB" -> it.mode
            else -> it.sideKt
        }
        val cmd = "M $s 0"
        send(cmd)
    }

    fun sendState() {
        messageService.addCatMessage(CAT_RIGCTL(connected = true, enabled = true, pollingEnabled = pollingEnabledFlag, syncEnabled = syncEnabled))

    }
}
