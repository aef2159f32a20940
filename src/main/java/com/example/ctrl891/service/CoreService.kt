/*
 * Logs the build information from the classpath file project.properties and keeps the serial port
 * name and reconnect flag in a local settings file. init creates that file with defaults if it is
 * absent and then loads it, so comPortName and isReconnect stay at null and false until init has
 * run. updateSettings changes the values in memory and rewrites the whole file.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.SettingsCmd
import mu.KotlinLogging
import org.springframework.core.io.ClassPathResource
import org.springframework.stereotype.Service
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Properties

@Service
@Suppress("ConvertToStringTemplate")
class CoreService(
    val messageService: MessageService,
) {
    private val logger = KotlinLogging.logger {}

    var buildNr: String = ""

    val filename = "891ctrl.properties"

    val comment = " - 891ctrl settings -"

    val propnamePort = "serial.comPortName"
    val propnameReconnect = "serial.reconnect"

    final var comPortName: String? = null
        private set
    final var isReconnect: Boolean = false
        private set

    fun init() {
        // Failures while reading project.properties are logged and swallowed so that the settings
        // still load; errors from the settings file are not caught here.
        try {
            val p = getProjectProperties()
            logger.info("project.version = " + p.getProperty("project.version"))
            // A missing project.build key fails this non-null assignment and lands in the catch,
            // leaving buildNr empty.
            buildNr = p.getProperty("project.build")
            logger.info("project.build = " + buildNr)
        } catch (e: Exception) {
            logger.error("", e)
        }

        createProperties()
        loadProperties()
    }

    fun createProperties() {
        // The relative name is resolved against the process working directory.
        val file = File(filename)
        // An existing file is never overwritten, so values already in it survive restarts.
        if (file.exists()) {
            return
        }
        val prop = Properties()
        prop.setProperty(propnamePort, "")
        prop.setProperty(propnameReconnect, "true")
        FileOutputStream(file).use {
            prop.store(it, comment)
            logger.info("created settings file: " + filename)
        }
    }

    fun loadProperties() {
        val file = File(filename)
        val prop = Properties()
        FileInputStream(file).use {
            prop.load(it)
        }
        logger.info("loaded settings file: " + file.absolutePath)
        val result = prop.stringPropertyNames()
            .associateWith { prop.getProperty(it) }
        for (i in result.entries) {
            logger.info("" + i)
        }

        // An empty stored value stays "", while a missing key gives null.
        comPortName = prop.getProperty(propnamePort)
        val r = prop.getProperty(propnameReconnect)
        // Only the exact lowercase text "true" turns reconnect on; "TRUE" or a missing key gives
        // false.
        isReconnect = r == "true"
    }

    fun saveProperties() {
        logger.info("saveProperties")
        // A fresh Properties object is written, so any other keys in the file are dropped when it
        // is saved.
        val prop = Properties()
        FileOutputStream(filename).use {
            prop.setProperty(propnamePort, comPortName ?: "")
            prop.setProperty(propnameReconnect, isReconnect.toString())
            prop.store(it, comment)
        }
    }

    fun updateSettings(cmd: SettingsCmd) {
        // Null fields mean "leave unchanged", but the file is saved even when nothing changed.
        if (cmd.systemPortName != null) {
            comPortName = cmd.systemPortName
        }
        if (cmd.reconnect != null) {
            isReconnect = cmd.reconnect!!
        }
        saveProperties()
    }

    fun getProjectProperties(): Properties {
        val prop = Properties()
        ClassPathResource("project.properties").inputStream.use {
            prop.load(it)
        }
        return prop
    }
}
