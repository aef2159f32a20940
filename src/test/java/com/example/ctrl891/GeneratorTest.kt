/*
 * Runs the generator, which writes three TypeScript data files into ../frontend/src/data plus
 * bandplan_all_data.json, and checks chosen parts of each. The CAT table must contain MENU_SETTING
 * and the menu data must contain DIMMER LCD. The band plan file must hold three bands with four
 * entries each, and the broadcast rows must appear in the JSON. A second test feeds parseBna a
 * minimal nested HTML table to check how columns map to fields.
 */
package com.example.ctrl891

import com.example.ctrl891.generator.BandplanParserService
import com.example.ctrl891.generator.GeneratorService
import com.example.ctrl891.model.IaruBand
import com.example.ctrl891.model.IaruEntry
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired

class GeneratorTest : AppTest() {
    @Autowired lateinit var generatorService: GeneratorService
    @Autowired lateinit var bandplanParserService: BandplanParserService

    @Test
    fun `J13 generator writes the frontend data files`() {
        File("../frontend/src/data").mkdirs()
        // Old outputs are deleted first so that the asserts read freshly generated files, not
        // leftovers.
        listOf("CatData.ts", "MenuData.ts", "Bandplan_Iaru1.ts").forEach { File("../frontend/src/data", it).delete() }
        generatorService.generate()
        assertTrue(File("../frontend/src/data/CatData.ts").readText().contains("{'code':'MENU_SETTING','type':'MENU','digits':0"))
        assertTrue(File("../frontend/src/data/MenuData.ts").readText().contains("\"name\": \"DIMMER LCD\""))
        val iaru = File("../frontend/src/data/Bandplan_Iaru1.ts").readText()
        // The file holds an assignment line ending in CRLF followed by JSON. The text after
        // "=\r\n" is decoded as a list of IaruBand.
        val bands = Json.decodeFromString(ListSerializer(IaruBand.serializer()), iaru.substringAfter("=\r\n"))
        assertEquals(listOf("160m" to 1810, "40m" to 7000, "20m" to 14000), bands.map { it.name to it.start })
        assertEquals(listOf(4, 4, 4), bands.map { it.entries.size }) // segments belong to the band line above them
        // The fourth entry of the 40m band, with its start, end, width, mode and remark.
        assertEquals(IaruEntry(7060, 7200, "2700", "All modes", "SSB contest preferred, 7090 QRP centre"), bands[1].entries[3])
        val bna = File("bandplan_all_data.json").readText()
        assertTrue(bna.contains("\"freq\":\"148.5 - 283.5 kHz\",\"name\":\"RUNDFUNKDIENST\""))
        // The same row also carries start and end parsed as numbers from its "148.5 - 283.5 kHz"
        // text.
        assertTrue(bna.contains("\"start\":148.5,\"end\":283.5"))
        assertEquals(4, Regex("RUNDFUNKDIENST").findAll(bna).count()) // kHz broadcast rows only
    }

    @Test
    fun `band plan rows are read by column`() {
        // Rows are found under body/div/div/div/table/tbody/tr, with one td per column.
        val rows = bandplanParserService.parseBna(
            "<body><div><div><div><table><tbody><tr><td>3950 - 4000 kHz</td><td>RUNDFUNKDIENST</td><td>Rundfunk</td>" +
                "<td>5.126</td><td>bis 3,98</td></tr></tbody></table></div></div></div></body>")
        val r = rows.single()
        // The columns map in order to freq, name, type, descr and freq2. The decimal comma in "bis
        // 3,98" comes back as "bis 3.98".
        assertEquals(listOf("3950 - 4000 kHz", "RUNDFUNKDIENST", "Rundfunk", "5.126", "bis 3.98"),
            listOf(r.freq, r.name, r.type, r.descr, r.freq2))
    }
}
