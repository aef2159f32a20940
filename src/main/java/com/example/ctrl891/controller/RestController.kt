/*
 * Exposes HTTP endpoints under /ctrl and turns JSON bodies, path variables and query parameters
 * into calls on CatService, ExportService, MessageService and MessageRepository. Most POST
 * handlers look up a command definition with CatCommandsOPs.getCatCommand. They format the value
 * as a fixed-width string from the definition's type, digits and min, then hand it to CatService
 * as an update, a menu call or a query. An unknown command or a type a handler does not cover is
 * skipped without error. Most endpoints answer with an AdminRequest of "ok" whatever happened, and
 * some block the request thread with Thread.sleep so that a follow-up call comes after an earlier
 * one.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.AdminRequest
import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.CatCommandValue
import com.example.ctrl891.model.CatCommandsOPs
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.MenuList
import com.example.ctrl891.model.ValueType
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.ExportService
import com.example.ctrl891.service.MessageRepository
import com.example.ctrl891.service.MessageService
import com.example.ctrl891.service.SerialService
import mu.KotlinLogging
import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestMethod
import org.springframework.web.bind.annotation.RequestParam
import reactor.core.publisher.Mono
import kotlin.math.abs

/**
 * The class-level CrossOrigin already applies to every handler, so the per-method annotations add
 * nothing beyond it.
 */
@CrossOrigin
@org.springframework.web.bind.annotation.RestController
@RequestMapping("/ctrl")
class RestController(
    val messageRepository: MessageRepository,
    val serialService: SerialService,
    val messageService: MessageService,
    val catService: CatService,
    val exportService: ExportService,
) {
    /**
     * KotlinLogging.logger with an empty lambda takes its logger name from this enclosing class.
     */
    private val logger = KotlinLogging.logger {}


    @CrossOrigin
    @PostMapping("/send")
    fun send(m:AdminRequest): String {
        // The request is only logged, and the fixed text "test" is returned.
        logger.info("send $m")

        return "test"
    }

    @CrossOrigin
    @RequestMapping(
        path = ["/command-b"],
        method = [RequestMethod.POST],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    fun post(@RequestBody params: CatCommandBoolean): Mono<AdminRequest>? {
        // Returns null for an unknown command name, and the whole block is then skipped.
        val c = CatCommandsOPs.getCatCommand(params.cmd)

        if(c != null && ( c.type == ValueType.BOOL || c.type == ValueType.BOOL_INVERSE)){
            val boo = params.enabled
            // BOOL_INVERSE flips the flag before encoding. With enabled=true and digits 2, BOOL
            // gives "01" and BOOL_INVERSE gives "00".
            val b = if (c.type==ValueType.BOOL_INVERSE) !boo else boo
            val bNum = if(b) 1 else 0
            val num = bNum.toString().padStart(c.digits,'0')

            catService.sendUpdate(c, num)
        }
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @RequestMapping(
        path = ["/command-i"],
        method = [RequestMethod.POST],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    fun postInt(@RequestBody params: CatCommandInt): Mono<AdminRequest>? {
        val c = CatCommandsOPs.getCatCommand(params.cmd)

        if(c != null&& c.type == ValueType.INT){
            val value = params.value
            // There are three formats. Value -5 with digits 3 gives "-05". Value 7 with digits 4
            // and min -100 gives "+007". Value 42 with digits 3 and min 0 gives "042". The sign
            // takes one of the digit positions in the first two cases.
            val num = if(value < 0 && c.digits == 3) "-" + abs(value).toString().padStart(c.digits-1,'0') else if ( c.min <0 ) "+" + value.toString().padStart(c.digits-1,'0') else value.toString().padStart(c.digits,'0')
            // A code starting with "EX" goes out as a menu call with the prefix stripped, so
            // "EX030" is sent as "030" through sendMenuAndQuery instead of sendUpdate.
            if(c.code.startsWith("EX")){
                val code = c.code.removePrefix("EX")
                catService.sendMenuAndQuery(code,num)
            }else{
                catService.sendUpdate(c, num)
            }
        } else if(c != null&& c.type == ValueType.INT_MAPPED_INT){
            val i = params.value
            val mapInt = c.mapInt!!
            // This is a reverse lookup: it keeps the map entries whose value equals the requested
            // int and sends the key of the first one. A null mapInt throws at the !! above, and no
            // match throws NoSuchElementException at first().
            val destination = mapInt.filter { it.value == i }
            val entries = destination.entries
            val e = entries.first()
            val num = e.key.toString().padStart(c.digits,'0')
            catService.sendUpdateAndQuery(c,num)
        } else if(c != null && c.type == ValueType.CUSTOM){
            if(c.sendHandler != null){
                val cci = IntValue (params.cmd, params.value)
                // A CUSTOM command with a sendHandler gets its raw string from that handler.
                // Without one, the plain decimal value is sent unpadded.
                val raw = c.sendHandler.invoke(cci)
                catService.sendUpdate(c, raw)
            }
            else{
                val num = params.value.toString()
                catService.sendUpdate(c, num)
            }
        }
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @RequestMapping(
        path = ["/command"],
        method = [RequestMethod.POST],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    fun postCommand(@RequestBody params: CatCommandValue): Mono<AdminRequest>? {
        val c = CatCommandsOPs.getCatCommand(params.cmd)
        if(c != null){
            // This endpoint only queries the current value and ignores any value in the body.
            catService.sendQuery(c)
        }
        return Mono.just(AdminRequest("ok"))
    }


    @CrossOrigin
    @RequestMapping(
        path = ["/command-s"],
        method = [RequestMethod.POST],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    fun postString(@RequestBody params: CatCommandString): Mono<AdminRequest>? {
        val c = CatCommandsOPs.getCatCommand(params.cmd)
        if(c != null){
            // For INT commands, the value here is padded to digits with no sign handling, unlike
            // postInt.
            if(c.type == ValueType.INT){
                val num = params.value.toString().padStart(c.digits,'0')
                catService.sendUpdate(c, num)
            }
            else if (c.type == ValueType.CUSTOM){
                if(c == CatCommandList.WIDTH){
                    val num = params.value.toString()
                    catService.sendUpdate(c,num)
                    // Blocks the handling thread for 50 ms between the update and the WIDTH query
                    // that reads the setting back. The IF_SHIFT branch below does the same for its
                    // own query. Other CUSTOM commands do nothing here.
                    Thread.sleep(50)
                    catService.sendQuery(CatCommandList.WIDTH)
                } else if (c == CatCommandList.IF_SHIFT) {
                    val num = params.value.toString()
                    catService.sendUpdate(c,num)
                    Thread.sleep(50)
                    catService.sendQuery(CatCommandList.IF_SHIFT)
                }
            }
        }
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @RequestMapping(
        path = ["/command-m"],
        method = [RequestMethod.POST],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    fun postM(@RequestBody params: CatCommandInt): Mono<AdminRequest>? {

        // No command lookup happens here; cmd and value go straight to sendMenuSet.
        catService.sendMenuSet(params.cmd, params.value)

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @RequestMapping(
        path = ["/width"],
        method = [RequestMethod.POST],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    fun setWidth(@RequestBody params: WidthRequest): Mono<AdminRequest>? {
        val narrS = if(params.narrowEnabled) "1" else "0"
        // The width is padded to two digits, so 5 becomes "05". A width of 100 or more would
        // produce three digits.
        val widthS = params.width.toString().padStart(2,'0')
        val widthES = if(params.widthEnabled) "1" else "0"

        // Two commands are joined with ';' and sent in one call. For example, narrowEnabled=true,
        // widthEnabled=false and width=5 give NARROW.code + "1;" + WIDTH.code + "0" + "05".
        var cmd : String = CatCommandList.NARROW.code + narrS +";"+ CatCommandList.WIDTH.code  + widthES + widthS

        catService.sendUpdateMultiline(cmd)
        Thread.sleep(50)
        catService.sendQuery(CatCommandList.WIDTH)

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/send/{cmd}")
    fun sendCommand(@PathVariable(value = "cmd") cmd: String): Mono<AdminRequest>? {
        // The path segment is passed to sendPublic as is, with no lookup or formatting.
        catService.sendPublic(cmd)

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/start-cat")
    fun startCat(): Mono<AdminRequest>? {
        catService.loadState()
        return Mono.just(AdminRequest("ok"))
    }


    @CrossOrigin
    @GetMapping("/refresh")
    fun refresh(): Mono<AdminRequest>? {
        // Does the same as start-cat; both endpoints call loadState.
        catService.loadState()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/refresh-menu")
    fun refreshMenu(): Mono<AdminRequest>? {
        catService.loadMenuState()
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/export-menu")
    fun exportMenu(@RequestParam("changed_only") changed_only:Boolean?,
                   @RequestParam("include_title") include_title:Boolean? ):Mono<AdminRequest>?{

        // Clearing first keeps entries from an earlier export out of this one.
        exportService.clear()
        catService.exportMenuState()
        // The export waits a fixed second after exportMenuState instead of waiting for a
        // completion signal. Anything that arrives later is missing from the export.
        Thread.sleep(1000)
        // Absent query parameters default to false.
        exportService.export(changed_only?:false,include_title?:false)
        logger.info("export completed")

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/import-menu")
    fun importMenu(@RequestParam("name") name:String?):Mono<AdminRequest>? {
        // A missing name is passed on as an empty string rather than rejected.
        exportService.import(name?:"")
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/list-menu")
    fun listMenu():Mono<MenuList>?{
        return Mono.just(MenuList(exportService.list()))
    }

    @CrossOrigin
    @GetMapping("/freq/{cmd}")
    fun setFreq(@PathVariable(value = "cmd") cmd: String): Mono<AdminRequest>? {
        // toInt throws NumberFormatException for a non-numeric path segment, so the request fails
        // before setFreq runs. setClar below behaves the same way.
        catService.setFreq(cmd.toInt())

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/clar/{cmd}")
    fun setClar(@PathVariable(value = "cmd") cmd: String): Mono<AdminRequest>? {
        catService.setClar(cmd.toInt())

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @PostMapping("/mode")
    fun setMode(@RequestBody params: CatCommandString): Mono<AdminRequest>? {
        catService.setModeFromString(params.value)
        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @RequestMapping(
        path = ["/ping"],
        method = [RequestMethod.GET],
        produces = [MediaType.APPLICATION_JSON_VALUE]
    )
    fun getPing(): Mono<AdminRequest>? {
        logger.info("get ping ")
        // A ping pushes an IntValue named "pong" with value 1 into the message service. The HTTP
        // reply is still the plain "ok".
        val pong = IntValue("pong",1)
        messageService.addCatMessage(pong)
        return Mono.just(AdminRequest("ok"))
    }



    @CrossOrigin
    @GetMapping("/save-state")
    fun saveState(): Mono<AdminRequest>? {
        logger.info("save state")
        // Saving and loading go through messageRepository, separate from CatService's loadState
        // used by start-cat and refresh.
        messageRepository.saveState()

        return Mono.just(AdminRequest("ok"))
    }

    @CrossOrigin
    @GetMapping("/load-state")
    fun loadState(): Mono<AdminRequest>? {
        logger.info("load state")
        messageRepository.loadState()

        return Mono.just(AdminRequest("ok"))
    }
}
