/*
 * Spring service that keeps a logbook of contacts in two files under a relative "logbook"
 * directory: an ADIF text file that gets one record appended per entry, and a JSON file that is
 * rewritten in full each time. writeLog drives both. It first creates the ADIF file with its
 * header if missing and appends the record, then reads the JSON logbook, adds the entry and writes
 * it back. Missing directories and files are created by whichever method touches them first.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.LogEntry
import com.example.ctrl891.model.Logbook
import java.io.File
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class LogService(val coreService: CoreService) {

    private val logger = KotlinLogging.logger {}
    val dir = "logbook"
    val filename_adi = "logbook.adi"
    val filename_json = "logbook.json"
    val utcZone = ZoneId.of("UTC")
    val utcFormatterDateTime = DateTimeFormatter.ofPattern("yyyyMMdd HHmmss").withZone(utcZone)
    val utcFormatterDate = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(utcZone)
    val utcFormatterTime = DateTimeFormatter.ofPattern("HHmm").withZone(utcZone)
    val hourInMs = 60 * 60 * 1000f
    var connected = false
    var power = 5

    val sleepTime = 10000L // 10 sec

    val lf = "\r\n" // not \n
    val sp = " "
    val eor = "<eor>"

    /**
     * Takes seconds and drops the leftover seconds. For example, 3725 gives 3725/3600 = 1 and
     * 125/60 = 2, so "1:02".
     */
    fun formatTime(s: Long): String =
        "%d:%02d".format(s / 3600, s % 3600 / 60) // with hours

    fun writeLog(entry: LogEntry) {
        try {
            val dir = File(dir)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val f1 = File(dir, filename_adi)
            if (!f1.exists()) {
                logger.info("create new log file: $f1")
                initFile(f1)
            }
            // The ADIF append happens before the JSON update. If the JSON step throws, the ADIF
            // file already holds the record, and the exception is logged and rethrown.
            f1.appendText(createEntry(entry))
            updateJson(entry)
        } catch (e: Exception) {
            logger.error("logbook write error", e)
            throw e
        }
    }

    fun getLogbookAdi(): String {
        val dir = File(dir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val f1 = File(dir, filename_adi)
        if (!f1.exists()) {
            logger.info("create new log file: $f1")
            initFile(f1)
        }
        return f1.readText()
    }

    fun updateJson(entry: LogEntry) {
        // Read-modify-write of the whole file, so each call reparses and rewrites every earlier
        // entry.
        var logbook = readCurrentJson()
        val nl = logbook.copy(entries = logbook.entries.plus(entry))
        val json = kotlinx.serialization.json.Json { prettyPrint = true }
        val s = json.encodeToString(Logbook.serializer(), nl)
        val dir = File(dir)
        // No mkdirs here because readCurrentJson has already created the directory.
        val f = File(dir, filename_json)
        f.writeText(s)
    }

    fun readCurrentJson(): Logbook {
        val dir = File(dir)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val f = File(dir, filename_json)
        if (!f.exists()) {
            // Seeds a missing file with the current time and an empty entry list so the decode
            // below always has valid JSON to read.
            val lb = Logbook(System.currentTimeMillis(), emptyList())
            writeJson(lb, f)
        }
        val text = f.readText()
        // Fields in the file that Logbook does not declare are skipped instead of failing the
        // decode.
        val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
        val logbook = json.decodeFromString(Logbook.serializer(), text)
        return logbook
    }

    private fun createEntry(l: LogEntry): String {
        // The timestamp is epoch milliseconds, formatted in UTC regardless of the server's zone.
        val i = Date(l.timestamp).toInstant()
        val date = utcFormatterDate.format(i)
        val time = utcFormatterTime.format(i)
        // Divides by one million. For example, 14074000 becomes the string "14.074".
        val f = (l.freq.toDouble() / 1000000).toString()
        return tag(
            "call",
            l.call
        ) + sp + tag(
            "mode",
            l.mode
        ) + sp + tag(
            "qso_date",
            date
        ) + sp + tag(
            "time_on",
            time
        ) + sp + tag(
            "rst_sent",
            l.rst_sent
        ) + sp + tag(
            "rst_rcvd",
            l.rst_rcvd
        ) + sp + tag(
            "band",
            l.band
        ) + sp + tag(
            "freq",
            f
        ) + sp + tag(
            "comment",
            l.comment
        ) + sp + tag(
            "name",
            l.name
        ) + sp + tag(
            "tx_pwr",
            l.tx_pwr
        ) + sp + eor + lf
    }

    private fun initFile(f: File) {
        val d = Date()
        val s = utcFormatterDateTime.format(d.toInstant())
        val i = "ADIF Export" + lf +
                tag("adif_ver", "3.1.1") + lf +
                tag("created_timestamp", s) + lf +
                tag("programid", "891ctrl") + lf +
                tag("programversion", coreService.buildNr) + lf +
                "<eoh>" + lf
        // Overwrites, so this must only run for a file that does not exist yet.
        f.writeText(i)
    }

    private fun tag(str: String, cont: String): String {
        // The length is String.length, which counts UTF-16 chars rather than bytes. For example,
        // tag("mode", "FT8") gives "<mode:3>FT8".
        val l = cont.length
        return "<$str:$l>$cont"
    }

    fun writeJson(logbook: Logbook, file: File) {
        val json = kotlinx.serialization.json.Json { prettyPrint = true }
        val s = json.encodeToString(Logbook.serializer(), logbook)
        file.writeText(s)
    }

    fun start() {
    }

}
