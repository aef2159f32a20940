/*
 * Saves the current values of the menu commands to timestamped CSV files and sends the values from
 * a chosen CSV file back as menu settings. Commands arrive through add and are kept in the shared
 * synchronized state map. export compares each stored value with the default of its menu entry,
 * which it gets from MenuService. import sends each row through CatService and reports progress to
 * MessageService. init must run before import, because catService starts as null.
 */
package com.example.ctrl891.service

import com.example.ctrl891.generator.MenuService
import com.example.ctrl891.model.CAT_MENU_LOAD_PROGRESS
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.MenuEntry
import com.example.ctrl891.model.NominalEntry
import com.example.ctrl891.model.RangeEntry
import com.github.doyaaaaaken.kotlincsv.dsl.csvReader
import com.github.doyaaaaaken.kotlincsv.dsl.csvWriter
import java.io.File
import java.nio.file.Paths
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.Collections
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class ExportService(
    val messageService: MessageService,
    val menuService: MenuService,
) {
    private val logger = KotlinLogging.logger {}
    /**
     * Set only by init; import dereferences it with !!, so each line fails with a logged exception
     * until init has run.
     */
    var catService: CatService? = null
    /**
     * Keyed by the full command string including the prefix, so a later add of the same command
     * replaces the earlier one.
     */
    val state : MutableMap<String, CatCommand> = Collections.synchronizedMap(mutableMapOf<String, CatCommand>())
    var isExportCompleted: Boolean = false
    val dir = "menu-export"
    /**
     * Only commands starting with this prefix are stored, exported or imported; it is stripped
     * before menu lookup and sending.
     */
    val MENU_PREFIX = "EX"
    val hcutFilters = listOf("0603", "0703", "0807", "1003", "1103")
    val hcutOffset = 600
    fun init(catService: CatService) {
        this.catService = catService
    }
    fun clear() {

        state.clear()
        this.isExportCompleted = false
    }
    fun add(x: List<CatCommand>) {
        // Commands without the prefix are silently ignored.
        x.forEach { if (it.cmd.startsWith(MENU_PREFIX)) state[it.cmd] = it }
    }

    fun getEntryDefault(e: MenuEntry) : String {
        // The result is the default as it would appear in a stored command value, so export can
        // compare it textually.
        val d = when (e) {
            is NominalEntry -> e.values.firstOrNull { e.default == it.value } ?.key
            is RangeEntry -> {
                // A missing default becomes an empty string here.
                val s = e.default ?: ""
                if(e.filter) {
                    if(s == "OFF") {
                        "0"
                    } else {
                        // A default that is neither OFF nor an integer throws
                        // NumberFormatException, which export does not catch.
                        val di = s.toInt()
                        // entries in hcutFilters worden extra met hcutOffset verschoven
                        if(hcutFilters.contains(e.id)) {
                            "" + (di - 50 - hcutOffset)/50
                        } else {
                            "" + (di - 50) / 50
                        }
                    }
                } else {
                    s
                }
            }
        }
        return d?.toString() ?: ""
    }
    fun export(changed_only: Boolean, include_title: Boolean)
    {

        // menu file exporteren
        logger.info("start")
        var rows = state.entries.mapNotNull { (_, cmd) ->
            val e = menuService.findEntry(cmd.cmd.removePrefix(MENU_PREFIX))
            if (e == null) {
                logger.warn("menu entry not found ${cmd.cmd}")
                null
            } else {
                val d = getEntryDefault(e)
                // Every stored command is assumed to be an IntValue; any other type throws
                // ClassCastException and aborts the export.
                val value = (cmd as IntValue).value
                // Rows equal to their default are dropped only in a partial export; a full export
                // keeps every found entry.
                if (d == value.toString() && changed_only) {
                    null
                } else if (include_title) {
                    listOf(
                        cmd.cmd, value, e.name
                    )
                } else {
                    listOf(
                        cmd.cmd, value
                    )
                }
            }
        }

        val d = LocalDate.now()
        val t = LocalTime.now().truncatedTo(ChronoUnit.SECONDS)
        var ts = "$d $t"
        // Colons from the time are replaced so the timestamp can be part of a file name.
        ts = ts.replace(':', '_')
        val type = if (changed_only) "[part]" else "[full]"
        File(dir).mkdirs()
        // The name holds only seconds, so two exports of the same type within one second get the
        // same file name.
        val file = File(dir, "menu-export $type $ts.csv")
        logger.info("write file $file")
        csvWriter().writeAll(rows, file)

    }
    fun list() : List<String> {
        if(!File(dir).exists()) {
            return listOf<String>()
        }
        // Only entry names are returned, so import can take them back as they are.
        val files = Paths.get(dir).listDirectoryEntries().map { it.name}
        return files
    }
    fun import(name: String) {
        // Slashes and backslashes are removed so the name cannot point outside the export
        // directory.
        val n = name.replace("/", "").replace("\\", "")
        val file = File(dir, n)
        if(!file.exists()) {
            return
        }
        logger.info { "import menu file: ${file.name}" }
        val r =
        csvReader {
            quoteChar = '"'
            delimiter= ','
            escapeChar= '\\'
            skipEmptyLine = true
        }
        var rows = r.readAll(file)
        data class ImportItem(val id: String, val value: String)
        // Each row needs at least two columns; a shorter row throws here before anything is sent.
        var import = rows.map {
            ImportItem(it[0], it[1])
        }

        // Besides rows without the prefix, ids starting with EX17 or EX18 and the id EX0506 are
        // never sent.
        val import_filtered = import.filter{it.id.startsWith(MENU_PREFIX)}
            .filter { !it.id.startsWith(MENU_PREFIX+17) }
            .filter { !it.id.startsWith(MENU_PREFIX+18) }
            .filter { it.id != MENU_PREFIX + "0506"}

        val sleeptime = 40L // ms
        logger.info("importing ${import_filtered.size} elements")
        var ix = 0
        var ie = import_filtered.size
        // A failing line, such as a value that is not an integer, is logged and skipped, and later
        // lines are still sent.
        for(i in import_filtered) {
            try {
                logger.info("import menu entry ${i.id}: ${i.value}")
                var cmd = i.id.removePrefix(MENU_PREFIX)
                var value = i.value.toInt()
                catService!!.sendMenuSet(cmd, value)
                // Only successful sends are counted, so the reported count stays below the total
                // when any line fails.
                ix += 1
                messageService.addCatMessage(CAT_MENU_LOAD_PROGRESS(count = ix, total = ie))
                // Waits 40 ms after each successful send before the next one.
                Thread.sleep(sleeptime)
            } catch(e: Exception) {
                logger.warn("Could not import line $i : $e")
            }
        }
        logger.info("import done")
    }

}
