/*
 * Exports every CatCommandList constant as a CatCommandListJson record and writes the list as a
 * TypeScript data file through writeFrontendDataFile.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.CatCommandListJson
import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.stereotype.Service

@Service
class CatExporter {
    private val logger = KotlinLogging.logger {}

    /**
     * Generate data files for external consumption
     */
    fun createFrontendCommandJson(){

        // export command definition JSON
        logger.info("createFrontendCommandJson")
        val list = CatCommandList.values().map { c -> CatCommandListJson(c.name, c.type, c.digits, c.min,c.max, c.map, c.mapInt) }
        val json = Json.encodeToString(ListSerializer(CatCommandListJson.serializer()), list)
            .replace('"', '\'')
        writeFrontendDataFile("CatData.ts", "export const cat_data=\r\n$json")

    }

    /**
     * write content to file relative to frontend root
     */
    fun writeFrontendDataFile(fname:String, data:String){
        // The path is resolved against the working directory, so it reaches the frontend only when
        // run from a sibling directory. An existing file is overwritten.
        val path = "../frontend/src/data/$fname"
        val f = File(path)
        logger.info("write data file to " + f.absolutePath)
        f.writeText(data)
    }

}
