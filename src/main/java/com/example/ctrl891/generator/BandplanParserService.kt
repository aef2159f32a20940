/*
 * Scrapes a bundled German frequency plan HTML page into FE rows and turns an IARU CSV into a
 * TypeScript data module. generateBna relies on parseBna for the rows, keeps only kHz ranges, adds
 * numeric start and end values, and writes the broadcasting rows as JSON. generateIaru groups its
 * CSV rows into bands. Both generators read through the injected ResourceLoader, so they run only
 * after Spring has wired the bean. Both write their output relative to the process working
 * directory.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.model.FE
import com.example.ctrl891.model.IaruBand
import com.example.ctrl891.model.IaruEntry
import com.github.doyaaaaaken.kotlincsv.dsl.csvReader
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.jsoup.Jsoup
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ResourceLoader
import org.springframework.stereotype.Service

@Service
class BandplanParserService {
    private val logger = KotlinLogging.logger {}

    @Autowired
    private lateinit var resourceLoader: ResourceLoader

    fun generateBna(){
        val resource = resourceLoader.getResource("classpath:data/Frequenzplan Deutschland.html")

        // Spring's getFile needs the classpath resource to be a plain file on disk, not an entry
        // inside a jar.
        val html = resource.file.readText()
        val all_data = parseBna(html)

        // Rows whose frequency text lacks kHz are dropped before any conversion.
        val bcast_data = all_data.filter { it.freq.contains("kHz") }
        bcast_data.map { f ->
            try {
                // Example: "3 000 - 3 025 kHz" becomes "3000-3025", which splits into 3000.0 and
                // 3025.0. A text without a dash throws on freq1[1], and the original row is then
                // kept as it is.
                val s1 = f.freq.replace(" kHz", "").replace(" ", "")
                val freq1 = s1.split("-")
                f.copy(start = freq1[0].trim().toDouble(), end = freq1[1].trim().toDouble())
                    .also { logger.info("processed " + f.freq)}
            } catch (ex: Exception) {
                logger.error("err", ex)
                f
            }
        }.also {
            logger.info("# " + it.size)
            it.forEach { f ->  logger.info(""+f) }
        }
        .filter { it.name == "RUNDFUNKDIENST" }.let { f ->
            val json = Json.encodeToString(ListSerializer(FE.serializer()),f)
            File("bandplan_all_data.json").writeText(json)
            json
        }
    }

    fun parseBna(html: String): List<FE>{
        logger.info("parse " + html.length + " bytes")
        val doc = Jsoup.parse(html)
        // Cells are read by position, so any change in the page's column order shifts every field.
        val ret = doc.select("body > div > div > div > table > tbody > tr  ").map { f ->
            try {
                val freq = f.select("td:first-child").text().replace(",", ".")
                val name = f.select("td:nth-child(2)").text()
                val allocation = f.select("td:nth-child(3)").text()
                val footnotes = f.select("td:nth-child(4)").text()
                val remark = f.select("td:nth-child(5)").text().replace(",", ".")
                FE(freq = freq, name = name, type = allocation, descr = footnotes, freq2 = remark)
            } catch (ex: Exception) {
                logger.error { ex }
                // A row that throws yields an all-empty FE instead of aborting the whole list.
                FE("", "", "", "", "", null, null)
            }
        }
        return ret
    }

    fun generateIaru(nr: Int){
        val resource = resourceLoader.getResource("classpath:data/iaru$nr.txt")
        val csv = resource.file.readText()
        val csvreader = csvReader {
            quoteChar = '"'
            delimiter = ','
            escapeChar = '\\'
            skipEmptyLine = true
        }
        // Empty lines are skipped. The first row must be a band header, because plain rows are
        // appended to currentBand.
        var rows = csvreader.readAll(csv)
        rows.forEach { logger.info(" -> $it") }

        val bands = mutableListOf<IaruBand>()
        var currentBand: IaruBand? = null

        rows.forEach { row: List<String> ->
            val c0 = row[0]

            // A leading colon marks a band header; any other row is an entry of the most recent
            // header.
            val isNewBand = c0.startsWith(":")

            val f1 = c0.removePrefix(":").replace(" ", "").replace(",", ".").split("-")
            // freq in kHz
            val freq_min = (f1[0].trim().toDouble() * 1000).toInt()
            val freq_max = (f1[1].trim().toDouble() * 1000).toInt()
            // modes in fourth column
            val modes: String = row[3]

            if (isNewBand) {
                currentBand = IaruBand(modes, freq_min, freq_max, modes, mutableListOf())
                bands.add(currentBand!!)
            } else {
                currentBand!!.entries.add(
                    IaruEntry(
                        start = freq_min, end = freq_max,
                        bandwidth = row[1], text = row[2],
                        mode = modes
                    )
                )
            }
        }
        // pretty-printed json
        var json = kotlinx.serialization.json.Json {
            prettyPrint = true
        }.encodeToString(ListSerializer(IaruBand.serializer()), bands)

        var outfile = "../frontend/src/data/Bandplan_Iaru$nr.ts"
        val fs =  File(outfile)
        logger.info("write cty json " + fs.absolutePath)
        // The JSON is wrapped in an import and a typed export, so the output is a TypeScript
        // module exporting bands_iaru followed by nr.
        fs.writeText("import { IaruBand } from 'src/model/model';\r\n"
                +"export const bands_iaru$nr: IaruBand[] =\r\n$json")
    }
}
