/*
 * Passes CAT events on to the export, battery and rigctl services. start gives the CatService to
 * the export and rigctl services. processCommand handles each parsed batch, and connectionState
 * forwards connection changes to the battery service only.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.CAT_STATE
import com.example.ctrl891.model.CatCommand
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.MODE_EX
import org.springframework.stereotype.Service

/**
 * hands the CAT events on to the services that follow the radio
 */
@Service
class CatHook(
    val exportService: ExportService,
    val batteryService: BatteryService,
    val rigctlService: RigctlService,
) {
    fun start(catService: CatService) {
        exportService.init(catService)
        rigctlService.start(catService)
    }

    /**
     * The whole batch goes to export first. After that, each command reaches the battery service
     * and, depending on its type, the rigctl service.
     */
    fun processCommand(list: List<CatCommand>) {
        exportService.add(list)
        list.forEach {
            batteryService.processEvent(it)
            // Only the IF whose id is INFORMATION sends its frequency to rigctl; other IF records
            // are skipped here.
            if (it is IF && it.cmd == CatCommandList.INFORMATION.name) rigctlService.sendFreq(it.freq)
            if (it is MODE_EX) rigctlService.updateMode(it)
        }
    }

    fun connectionState(state: CAT_STATE) {
        batteryService.processEvent(state)
    }
}
