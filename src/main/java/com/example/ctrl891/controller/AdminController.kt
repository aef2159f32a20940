/*
 * Exposes REST endpoints under /admin that read or change the serial link, settings, battery
 * tracking and rigctl sync, each by calling one or more injected services. Every handler does its
 * work synchronously and then wraps a ready value in Mono.just, so nothing is deferred until
 * subscription. Write handlers reply with AdminRequest("ok") once the service call returns, and an
 * exception thrown by a service goes to the framework instead of that reply.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.BatteryResetCmd
import com.example.ctrl891.model.PortInfo
import com.example.ctrl891.model.RigctlCmd
import com.example.ctrl891.model.SettingsCmd
import com.example.ctrl891.model.StateInfo
import com.example.ctrl891.service.BatteryInfo
import com.example.ctrl891.service.BatteryService
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CoreService
import com.example.ctrl891.service.MessageRepository
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.RigctlService
import com.example.ctrl891.service.SerialService
import mu.KotlinLogging
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import reactor.core.publisher.Mono

@RestController
@RequestMapping("/admin")
@CrossOrigin
class AdminController(
    val messageRepository: MessageRepository,
    val serialService: SerialService,
    val messageService: MessageService,
    val catService: CatService,
    val coreService: CoreService,
    val batteryService: BatteryService,
    val rigctlService: RigctlService
) {
    private val logger = KotlinLogging.logger {}

    @CrossOrigin
    @GetMapping("/state-info")
    fun state(): Mono<StateInfo> {
        // The four values are read one after another from three services, not as one atomic
        // snapshot, so a connect or disconnect in between can mix old and new values.
        val s = StateInfo(
            serialService.comPortName,
            serialService.isConnected,
            catService.isReconnect(),
            coreService.buildNr
        )
        return Mono.just(s)

    }

    @CrossOrigin
    @GetMapping("/serial-list")
    fun listPorts(): Mono<List<PortInfo>> {
        return Mono.just(serialService.listPorts())
    }

    @CrossOrigin
    @PostMapping("/settings")
    fun settings(@RequestBody params: SettingsCmd): Mono<AdminRequest> {
        logger.info("settings $params")
        coreService.updateSettings(params)
        return Mono.just(AdminRequest("ok"))

    }

    @CrossOrigin
    @PostMapping("/serial-connect")
    fun connect(): Mono<AdminRequest> {
        logger.info("connect")
        // The reply does not depend on any result of this call; clients read the actual connection
        // state back through /state-info.
        catService.requestConnect()
        return Mono.just(AdminRequest("ok"))

    }

    @CrossOrigin
    @PostMapping("/serial-disconnect")
    fun disconnect(): Mono<AdminRequest> {
        logger.info("disconnect")
        catService.disconnect()
        return Mono.just(AdminRequest("ok"))
    }


    @CrossOrigin
    @GetMapping("/battery")
    fun battery(): Mono<BatteryInfo> {
        return Mono.just(batteryService.batteryInfo)
    }


    @CrossOrigin
    @PostMapping("/battery")
    fun batteryReset(@RequestBody params: BatteryResetCmd): Mono<BatteryInfo> {
        // The !! throws NullPointerException when the body has no capacityTotal, so such a request
        // fails without a reset; otherwise the BatteryInfo returned by reset becomes the reply.
        return Mono.just(batteryService.reset(params.capacityTotal!!))
    }

    @CrossOrigin
    @PostMapping("/rigctl")
    fun rigctl(@RequestBody params: RigctlCmd): Mono<AdminRequest> {
        // A missing syncEnabled counts as false; the flag is set before the two sends so they run
        // with the new value.
        rigctlService.syncEnabled = params.syncEnabled?: false
        rigctlService.sendCurrentFreq()
        rigctlService.sendState()
        return Mono.just(AdminRequest("ok"))
    }


}
