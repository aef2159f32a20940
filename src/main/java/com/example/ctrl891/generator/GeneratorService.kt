/*
 * Writes the frontend data files by calling its four collaborators in a fixed order. These are the
 * command JSON export, the menu TypeScript save, the IARU bandplan called with 1, and the BNA
 * bandplan.
 */
package com.example.ctrl891.generator

import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class GeneratorService(
    val catExporter: CatExporter,
    val menuService: MenuService,
    val bandplanParserService: BandplanParserService,
) {
    private val logger = KotlinLogging.logger {}

    /**
     * write the data files of the frontend
     */
    fun generate() {
        logger.info("generate")
        catExporter.createFrontendCommandJson()
        menuService.saveTs()
        bandplanParserService.generateIaru(1)
        bandplanParserService.generateBna()
    }
}
