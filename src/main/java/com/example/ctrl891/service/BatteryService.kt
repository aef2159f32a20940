/*
 * Estimates a radio's battery drain from elapsed time and publishes the estimate. When start runs
 * with the battery feature enabled, it loads saved state from a JSON file. A daemon thread then,
 * every ten seconds, advances connected uptime, derives receive consumption and percentage
 * remaining, rewrites the file and sends a CAT_BATTERY_INFO message. processEvent supplies
 * transmit LED, connection and power changes, and txStopped charges each transmit period
 * separately. The polling thread and event callers share the mutable batteryInfo and tx fields.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.BooleanValue
import com.example.ctrl891.model.CAT_BATTERY_INFO
import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.IntValue
import java.io.File
import kotlin.concurrent.thread
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service

@Service
class BatteryService(val messageService: MessageService) {

    private val logger = KotlinLogging.logger {}

    var upStartTime: Long = 0
    var txEnabled = false
    var txStartTime: Long = 0
    /**
     * Six thousand units, which equals six hours of receive at rxConsumption, since capacityUsed
     * grows by rxConsumption per connected hour.
     */
    val capacityTotalDefault: Int = 200 * 30
    val path: String = "battery-info.json"

    val rxConsumption = 1000
    val txConsumption = 4200
    val txConsumption_10 = txConsumption + 500
    val txConsumption_60 = txConsumption + 1800
    val txConsumption_100 = txConsumption + 3800

    var batteryInfo = initBattery(capacityTotalDefault)
    var txState = false

    /**
     * Draw scales linearly with power, 40 per watt over a base of 4000; power 5 gives 4200 and
     * power 100 gives 8000.
     */
    fun txConsumptionSsb(): Int {
        val a = 200 / 5  // 200 mA / 5 W
        val b = 4000  // 4 A idle
        return a * power + b
    }

    val hourInMs: Float = 60f * 60 * 1000
    var connected: Boolean = false
    var power = 5

    /**
     * start returns early unless this resolves to true, so a null value also disables the service.
     */
    @Value("\${feature.battery:false}")
    private val feature_battery: Boolean? = false

    val sleepTime = 10 * 1000L

    fun initBattery(capacityTotal: Int): BatteryInfo {
        return BatteryInfo(
            System.currentTimeMillis(), capacityTotal, 0, 0, 1, 1
        )
    }

    fun start() {
        if (feature_battery != true) return
        loadState()
        kotlin.concurrent.thread(start = true, isDaemon = true, name = "BatteryService") {
            while (true) {
                val time = System.currentTimeMillis()

                // uptime only advances while the radio is connected
                var timeDiff = time - batteryInfo.timestamp
                // The timestamp is still advanced below while disconnected, so the gap is never
                // charged later on reconnect.
                if (!connected) timeDiff = 0
                batteryInfo.uptime += timeDiff
                batteryInfo.timestamp = time
                // Receive usage is recomputed from total uptime each pass, not accumulated; one
                // connected hour (3,600,000 ms) gives 1000.
                batteryInfo.capacityUsed = ((batteryInfo.uptime / hourInMs) * rxConsumption).toInt()
                batteryInfo.uptimeString = formatTime(batteryInfo.uptime / 1000)
                batteryInfo.uptimeTxString = formatTime(batteryInfo.uptimeTx / 1000)

                val offset = (batteryInfo.capacityUsed + batteryInfo.capacityUsedTx)
                // Example: 1000 receive plus 200 transmit over 6000 gives 0.2, so 80 percent;
                // usage beyond the total yields a negative percentage.
                val ratio = offset / batteryInfo.capacityTotal.toFloat()
                val percentage = (100 - ratio * 100).toInt()
                batteryInfo.percentageRemaining = percentage

                writeState()
                sendState()
                Thread.sleep(sleepTime)
            }
        }
    }

    /**
     * Takes seconds and prints hours unbounded with zero-padded minutes; 3725 gives "1:02".
     */
    fun formatTime(s: Long): String {
        val h = s / 3600
        val m = s % 3600 / 60
        return String.format("%d:%02d", h, m)
    }

    fun processEvent(cat: CatCommand) {
        if (cat.cmd == "RADIO_INFO_LED_TX") {
            if (cat is BooleanValue) {
                if (cat.enabled == true)
                    txStarted()
                else if (txStartTime != 0L)
                    txStopped()
            }
        }
        if (cat.cmd == "CAT_STATE") {
            if (cat is CAT_STATE) {
                connected = cat.identified == true
                // Any connection state report clears the transmit flag.
                txState = false
            }
        }
        if (cat.cmd == "POWER_CONTROL") {
            if (cat is IntValue)
                power = cat.value
        }
    }

    fun txStarted() {
        txStartTime = System.currentTimeMillis()
        txState = true
    }

    fun txStopped() {
        val timeDiff = System.currentTimeMillis() - txStartTime

        batteryInfo.uptimeTx += timeDiff
        txStartTime = 0
        // only the consumption above the receive level is counted for tx
        val txAdj = txConsumptionSsb() - rxConsumption
        // Example: 60 s at power 5 gives txAdj 3200, and 60000 / 3600000 × 3200 truncates to 53.
        batteryInfo.capacityUsedTx += ((timeDiff / hourInMs) * txAdj).toInt()

        txState = false

        sendState()
    }

    fun writeState() {
        val b = batteryInfo
        val format = Json { prettyPrint = true }
        val jsonData: String = format.encodeToString(b)
        File(path).writeText(jsonData)
    }

    fun loadState() {
        try {
            val file = File(path)
            // Writing the in-memory defaults first ensures the read below finds a file; on any
            // failure the current batteryInfo is kept.
            if (!file.exists()) writeState()
            logger.info("read battery json ${file.absolutePath}")
            val jsonFile = file.readText()

            val b = Json.decodeFromString<BatteryInfo>(jsonFile)
            batteryInfo = b
        } catch (e: Exception) {
            logger.warn("battery json load error")
        }
    }

    fun reset(capacityTotal: Int = capacityTotalDefault): BatteryInfo {
        // The new state reaches the file only on the polling thread's next writeState.
        batteryInfo = initBattery(capacityTotal)
        sendState()
        return batteryInfo
    }

    fun sendState() {
        messageService.addCatMessage(
            CAT_BATTERY_INFO(
                timestamp = batteryInfo.timestamp,
                capacityTotal = batteryInfo.capacityTotal,
                capacityUsed = batteryInfo.capacityUsed,
                capacityUsedTx = batteryInfo.capacityUsedTx,
                uptime = batteryInfo.uptime,
                uptimeTx = batteryInfo.uptimeTx,
                percentageRemaining = batteryInfo.percentageRemaining,
                uptimeString = batteryInfo.uptimeString,
                uptimeTxString = batteryInfo.uptimeTxString
            )
        )
    }

}
