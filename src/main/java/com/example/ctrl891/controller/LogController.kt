/*
 * Handles /log requests: adding an entry through LogService, reading the current logbook as JSON
 * and downloading it as an ADIF file. The download builds the whole file in memory as bytes and
 * returns it with attachment and no-cache headers in a ResponseEntity, while the other handlers
 * answer with Mono values that are already built.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.LogEntry
import com.example.ctrl891.model.Logbook
import com.example.ctrl891.service.LogService
import mu.KotlinLogging
import org.springframework.core.io.ByteArrayResource
import org.springframework.http.HttpHeaders
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Mono

@RestController
@RequestMapping("/log")
@CrossOrigin
class LogController(val logService: LogService) {
    private val logger = KotlinLogging.logger {}

    @CrossOrigin
    @PostMapping("/add")
    fun add(@RequestBody params: LogEntry): Mono<AdminRequest> {
        logger.info("Logbook $params")
        logService.writeLog(params)
        return Mono.just(AdminRequest("ok"))

    }

    @CrossOrigin
    @PostMapping("/export")
    fun export(@RequestBody params: Logbook): Mono<AdminRequest> {
        logger.info("Logbook $params")
        return Mono.just(AdminRequest("ok"))

    }

    @CrossOrigin
    @GetMapping("/logbook")
    fun logbook(): Mono<Logbook> {
        return Mono.just(logService.readCurrentJson())
    }


    @CrossOrigin
    @GetMapping(value = ["/download"], produces = [MediaType.APPLICATION_OCTET_STREAM_VALUE])
    fun download(): ResponseEntity<ByteArrayResource> {

        // The Content-Disposition header below makes browsers save the download under this fixed
        // name.
        val filename = "logbook.adi"
        val header = HttpHeaders()
        header.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=$filename")
        // These three headers together cover HTTP/1.1 caches, HTTP/1.0 caches and Expires-based
        // proxies (0 means already expired), so each download fetches the current logbook.
        header.add("Cache-Control", "no-cache, no-store, must-revalidate")
        header.add("Pragma", "no-cache")
        header.add("Expires", "0")

        // Kotlin's toByteArray() encodes as UTF-8, so non-ASCII characters take more than one
        // byte; Content-Length is therefore taken from the byte array, not from the string length.
        val bytes = logService.getLogbookAdi().toByteArray()

        val resource = ByteArrayResource(bytes)

        return ResponseEntity.ok()
            .headers(header)
            .contentLength(bytes.size.toLong())
            .body(resource)
    }
}
