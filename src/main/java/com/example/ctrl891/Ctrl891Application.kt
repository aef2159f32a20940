/*
 * Starts the Spring Boot application and passes the command-line arguments straight on to
 * runApplication.
 */
package com.example.ctrl891

import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.runApplication

@SpringBootApplication
class Ctrl891Application

fun main(args: Array<String>) {
    runApplication<Ctrl891Application>(*args)
}
