/*
 * Serves an XML-RPC endpoint at /RPC2 that answers radio-control calls. Each request body has any
 * clientid instruction line blanked, is parsed to a DOM under a lock on one shared builder, and
 * yields a method name plus three parameter lists read by XPath: untyped text, doubles and i4
 * integers. A when-table sends the name to a handler that returns a complete methodResponse
 * document: getters read cached state from CatStore, setters forward to CatService, and the rest
 * return fixed replies. Unknown names get an XML-RPC fault, and all three parameter lists are
 * parsed before dispatch, so a malformed double or i4 fails any call.
 */
package com.example.ctrl891.controller

import com.example.ctrl891.model.CatCommandList
import com.example.ctrl891.model.IF
import com.example.ctrl891.model.IntValue
import com.example.ctrl891.model.WIDTH
import com.example.ctrl891.service.CatService
import com.example.ctrl891.service.CatStore
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPath
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory
import mu.KotlinLogging
import org.springframework.http.MediaType
import org.springframework.http.server.reactive.ServerHttpResponse
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RestController
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import reactor.core.publisher.Mono

/**
 * Spring injects both services through the constructor; this controller holds no per-request state
 * apart from the inUse flag.
 */
@RestController
class XmlRpcController(val catService: CatService, val catStore: CatStore) {
    private val logger = KotlinLogging.logger {}
    /**
     * One factory and one builder live for the controller's lifetime, so these parser settings
     * apply to every request.
     */
    val factory = DocumentBuilderFactory.newInstance().apply {
        // request bodies come from the network, so external entities and DTDs are never resolved
        setFeature("http://xml.org/sax/features/external-general-entities", false)
        setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        // Turning off XInclude and entity-reference expansion keeps parsing limited to the body's
        // own elements.
        isXIncludeAware = false
        isExpandEntityReferences = false
    }
    /**
     * DocumentBuilder is not thread-safe, so the shared instance is used only inside
     * synchronized(builder) in rpc.
     */
    val builder = factory.newDocumentBuilder()
    /**
     * Becomes true on the first request and is never reset, so the activation message is logged
     * once rather than on every call.
     */
    var inUse = false;

    @RequestMapping(value= ["/RPC2"], produces = [MediaType.TEXT_XML_VALUE])
    fun rpc(@RequestBody body: String, response: ServerHttpResponse) : Mono<String>? {
        if (!inUse) {
            logger.info("Activated XMLRPC endpoint")
            inUse = true
        }

        // eliminate the odd clientid tag
        val params = body.lines().map { if (it.startsWith("<?clientid")) "" else it }.joinToString("\n")
        // Lines are blanked, not removed, and only lines that start with the instruction at column
        // zero are matched; for example, "<?clientid 7?>" on its own line becomes empty, while an
        // indented one is left for the parser.
        val doc = synchronized(builder) { builder.parse(InputSource(StringReader(params))) }
        // Merges adjacent text nodes and drops empty ones, so each text() match below holds a
        // whole value.
        doc.documentElement.normalize()

        val nodeList = doc.getElementsByTagName("methodName")
        // Only the first methodName element counts; a body without one makes item(0) null and the
        // property access throws.
        val methodName = nodeList.item(0).textContent

        // A fresh XPath object is made on each request, so no XPath state is shared between
        // threads.
        val xPath: XPath = XPathFactory.newInstance().newXPath()
        val expression = "/methodCall/params/param/value/text()"

        // Matches text directly under value, e.g. <value>USB</value> gives "USB"; whitespace
        // between a value tag and a typed child such as <double> also lands in this list.
        val x_params = xPath.compile(expression).evaluate(doc, XPathConstants.NODESET) as NodeList
        val parametersText = x_params.asList().map { it.textContent }

        val expressionDouble = "/methodCall/params/param/value/double/text()"
        val x_paramsDouble = xPath.compile(expressionDouble).evaluate(doc, XPathConstants.NODESET) as NodeList
        // For example, <double>7074000.0</double> becomes 7074000.0; non-numeric text throws here,
        // before the method name is looked at.
        val parametersDouble = x_paramsDouble.asList().map { it.textContent.toDouble() }

        val expressionInt = "/methodCall/params/param/value/i4/text()"
        val x_paramsInt = xPath.compile(expressionInt).evaluate(doc, XPathConstants.NODESET) as NodeList
        // Only i4-tagged integers are collected; an <int> tag is not matched, so such a parameter
        // leaves this list empty.
        val parametersInt = x_paramsInt.asList().map { it.textContent.toInt() }

        // Several names share a handler: get_bwA and get_bwB both report the single stored width,
        // set_mode and set_modeA behave alike, and the set_bw names return the same fault as an
        // unknown name.
        val res = when(methodName) {
            "rig.get_smeter" -> get_smeter()
            "rig.get_AB" -> get_AB()
            "rig.get_bw" -> get_bw()
            "rig.get_sideband" -> get_sideband()
            "rig.set_bw" -> getUnsupported(methodName)
            "main.get_version" -> get_version()
            "rig.set_mode" -> set_mode(parametersText)
            "rig.set_vfoA" -> set_vfo(parametersDouble, true)
            "rig.set_vfoB" -> set_vfo(parametersDouble, false)
            "rig.get_bwA" -> get_bw()
            "rig.get_bwB" -> get_bw()
            "rig.get_bws" -> get_bws()
            "rig.get_ptt" -> get_ptt()
            "rig.get_vfo" -> get_vfo()
            "system.listMethods" -> list()
            "rig.get_mode" -> get_mode()
            "rig.get_vfoA" -> get_vfo(true)
            "rig.get_vfoB" -> get_vfo(false)
            "rig.get_xcvr" -> get_xcvr()
            "rig.get_pwrmeter_scale" -> get_pwrmeter_scale()
            "rig.cwio_get_wpm" -> cwio_get_wpm()
            "rig.set_bwA" -> getUnsupported(methodName)
            "rig.set_bwB" -> getUnsupported(methodName)
            "rig.set_ptt" -> set_ptt(parametersInt)
            "rig.set_vfo" -> set_vfo(parametersDouble)
            "rig.set_modeA" -> set_mode(parametersText)
            "rig.set_modeB" -> set_mode(parametersText, false)
            "rig.set_split" -> set_split(parametersInt)
            "rig.get_pwrmeter" -> get_pwrmeter()
            "rig.get_modeA" -> get_mode(true)
            "rig.get_modeB" -> get_mode(false)
            "rig.get_modes" -> get_modes()
            "rig.get_notch" -> get_empty()
            "rig.get_split" -> get_split()
            else -> getUnsupported(methodName)
        }

        // Both headers are set on every reply, faults included.
        response.headers.add("server", "XMLRPC++ 0.8")
        response.headers.add("content-type", "text/xml")
        // When a setter receives no parameters it returns an empty string, so the body is then
        // just a newline.
        return Mono.just(res + "\n")
    }

    /**
     * Reports a fixed version string regardless of radio state.
     */
    private fun get_version(): String {

        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>2.0.05</value>
        </param>
    </params>
</methodResponse>"""
        return xml
    }

    /**
     * Always reports VFO A as the active VFO.
     */
    private fun get_AB(): String {
        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>A</value>
        </param>
    </params>
</methodResponse>"""
        return xml
    }

    private fun get_split(): String {
        // Split state comes from the SPLIT entry; if it is missing or not an IntValue, the reply
        // is 0.
        val cmd = catStore.get("SPLIT")
        val value = if (cmd != null && cmd is IntValue) cmd.value else 0

        // trimIndent strips the common indentation and the blank first and last lines, so the XML
        // declaration starts at the very first character, where XML requires it.
        val xml = """
                <?xml version="1.0"?>
                <methodResponse>
                    <params>
                        <param>
                            <value><i4>$value</i4></value>
                        </param>
                    </params>
                </methodResponse>
        """.trimIndent()
        return xml
    }

    /**
     * Sends the first i4 parameter as a string, e.g. [1] becomes "1"; any further parameters are
     * ignored.
     */
    private fun set_split(params: List<Int>): String {
        if (params.size == 0) {
            return ""
        }

        val p = params.first()
        catService.sendUpdateAndQuery(CatCommandList.SPLIT, "" + p)

        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value></value>
        </param>
    </params>
</methodResponse>"""
        return xml

    }

    /**
     * Any non-empty parameter list gets the same empty-value acknowledgement.
     */
    private fun set_ptt(params: List<Int>): String {
        if (params.size == 0) {
            return ""
        }

        val p = params.first()

        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value></value>
        </param>
    </params>
</methodResponse>"""
        return xml
    }

    /**
     * PTT is always reported as 0.
     */
    private fun get_ptt(): String {
        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <i4>0</i4>
            </value>
        </param>
    </params>
</methodResponse>"""
        return xml
    }

    /**
     * The power reading is always 0.
     */
    private fun get_pwrmeter(): String {
        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>0</value>
        </param>
    </params>
</methodResponse>"""
        return xml
    }

    /**
     * VFO A reads the INFORMATION entry and VFO B reads INFORMATION2; rig.get_vfo uses the
     * default, so it reports A.
     */
    fun get_vfo(isA: Boolean = true): String {
        val cmd = if (isA) catStore.get("INFORMATION") else catStore.get("INFORMATION2");
        // Only an IF record carries a frequency; a missing or different entry gives an empty value
        // element.
        val value = if (cmd != null && cmd is IF) {
            cmd.freq.toString()
        } else {
            ""
        }

        val xml = """
            <?xml version="1.0"?>
            <methodResponse>
                <params>
                    <param>
                        <value>${value}</value>
                    </param>
                </params>
            </methodResponse>
        """.trimIndent()
        return xml
    }

    /**
     * rig.set_vfo uses the default and so sets VFO A.
     */
    private fun set_vfo(params: List<Double>, isA: Boolean = true): String {
        if (params.size == 0) {
            return ""
        }

        val p = params.first()
        // Kotlin truncates toward zero, so 14074000.9 becomes 14074000; values beyond the Int
        // range clamp to Int.MAX_VALUE or Int.MIN_VALUE, and NaN becomes 0.
        val freq = p.toInt()

        catService.setFreq(freq, isA)

        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value></value>
        </param>
    </params>
</methodResponse>"""
        return xml
    }

    /**
     * Builds an XML-RPC fault with faultCode -1 and a faultString that echoes the requested name.
     */
    fun getUnsupported(methodName: String): String {
        val xml = """
            <?xml version="1.0"?>
            <methodResponse>
                <fault>
                    <value>
                        <struct>
                            <member>
                                <name>faultCode</name>
                                <value>
                                    <i4>-1</i4>
                                </value>
                            </member>
                            <member>
                                <name>faultString</name>
                                <value>${methodName.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}: unknown method name</value>
                            </member>
                        </struct>
                    </value>
                </fault>
            </methodResponse>
        """.trimIndent()
        return xml
    }

    fun get_bw(): String {
        // Looks the entry up by the WIDTH enum constant's name, so its key always matches the
        // constant's name.
        val cmd = catStore.get(CatCommandList.WIDTH.name)
        // A stored WIDTH value of 3 gives <value>3</value>; without one, the literal NONE is sent.
        val value = if (cmd != null && cmd is WIDTH) {
            "" + cmd.value
        } else {
            "NONE"
        }

        // The reply is a two-element array whose second element is always empty.
        val xml = """
            <?xml version="1.0"?>
            <methodResponse>
                <params>
                    <param>
                        <value>
                            <array>
                                <data>
                                    <value>${value}</value>
                                    <value></value>
                                </data>
                            </array>
                        </value>
                    </param>
                </params>
            </methodResponse>
        """.trimIndent()
        return xml
    }

    /**
     * The store derives the mode for the chosen VFO; its modeFlrig text is inserted into the reply
     * without escaping.
     */
    fun get_mode(isA: Boolean = true): String {
        val value = catStore.determineModeWithSideband(isA)
        val mode = value.modeFlrig

        val xml = """
            <?xml version="1.0"?>
            <methodResponse>
                <params>
                    <param>
                        <value>${mode}</value>
                    </param>
                </params>
            </methodResponse>
        """.trimIndent()
        return xml
    }

    /**
     * Only the first untyped text parameter is used, and the reply is i4 1 whenever at least one
     * was given.
     */
    fun set_mode(params: List<String>, isA: Boolean = true): String {
        if (params.size == 0) {
            return ""
        }
        val p = params.first()
        catService.setModeFromString(p)


        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <i4>1</i4>
            </value>
        </param>
    </params>
</methodResponse>"""
        return xml
    }

    fun get_sideband(): String {

        // Called with no argument, so the store's default VFO choice applies.
        val s = catStore.determineModeWithSideband()
        // Only "LSB" maps to L; every other sideband value, including an unknown one, is reported
        // as U.
        val value = if (s.sideKt == "LSB") "L" else "U"


        val xml = """
                <?xml version="1.0"?>
                <methodResponse>
                    <params>
                        <param>
                            <value>${value}</value>
                        </param>
                    </params>
                </methodResponse>
            """.trimIndent()
        return xml
    }

    /**
     * A fixed list of ten mode names, independent of what the store reports.
     */
    fun get_modes(): String {
        val xml = """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <array>
                    <data>
                        <value>LSB</value>
                        <value>USB</value>
                        <value>CW-L</value>
                        <value>CW-U</value>
                        <value>RTTY-L</value>
                        <value>RTTY-U</value>
                        <value>DATA-L</value>
                        <value>DATA-U</value>
                        <value>FM</value>
                        <value>AM</value>
                    </data>
                </array>
            </value>
        </param>
    </params>
</methodResponse>"""
        return xml
    }

    /**
     * The power-meter scale is always i4 1.
     */
    fun get_pwrmeter_scale(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <i4>1</i4>
            </value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * The transceiver name is fixed text; the indentation after the declaration is whitespace the
     * parser ignores.
     */
    fun get_xcvr(): String {
        return """<?xml version="1.0"?>
 <methodResponse>
     <params>
         <param>
             <value>891ctrl</value>
         </param>
     </params>
 </methodResponse>"""
    }

    /**
     * The S-meter reading is always 0.
     */
    fun get_smeter() : String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>0</value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Returns a fixed list of method names; it is literal text, not built from the when-table, so
     * the two are edited separately.
     */
    fun list(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <array>
                    <data>
                        <value>main.get_version</value>
                        <value>main.set_frequency</value>

                        <value>rig.get_AB</value>
                        <value>rig.get_SWR</value>
                        <value>rig.get_Sunits</value>
                        <value>rig.get_bw</value>
                        <value>rig.get_info</value>
                        <value>rig.get_maxpwr</value>
                        <value>rig.get_micgain</value>
                        <value>rig.get_mode</value>
                        <value>rig.get_modes</value>
                        <value>rig.get_ptt</value>
                        <value>rig.get_sideband</value>
                        <value>rig.get_swrmeter</value>
                        <value>rig.get_vfo</value>
                        <value>rig.get_volume</value>
                        <value>rig.get_xcvr</value>
                        <value>rig.mod_bw</value>
                        <value>rig.mod_pwr</value>
                        <value>rig.mod_rfg</value>
                        <value>rig.mod_vol</value>
                        <value>rig.modeA2B</value>
                        <value>rig.set_AB</value>
                        <value>rig.set_BW</value>
                        <value>rig.set_bandwidth</value>
                        <value>rig.set_bw</value>
                        <value>rig.set_frequency</value>
                        <value>rig.set_micgain</value>
                        <value>rig.set_mode</value>
                        <value>rig.set_notch</value>
                        <value>rig.set_pbt</value>
                        <value>rig.set_pbt_inner</value>
                        <value>rig.set_pbt_outer</value>
                        <value>rig.set_power</value>
                        <value>rig.set_ptt</value>
                        <value>rig.set_ptt_fast</value>
                        <value>rig.set_rfgain</value>
                        <value>rig.set_split</value>
                        <value>rig.set_swap</value>
                        <value>rig.set_vfo</value>
                        <value>rig.set_vfoA</value>
                        <value>rig.set_vfoA_fast</value>
                        <value>rig.set_vfoB</value>
                        <value>rig.set_vfoB_fast</value>
                        <value>rig.set_volume</value>
                        <value>rig.shutdown</value>
                        <value>rig.swap</value>
                        <value>rig.tune</value>
                        <value>rig.vfoA2B</value>
                    </data>
                </array>
            </value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Used for rig.get_notch: a single empty value.
     */
    fun get_empty() : String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value></value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * The keyer speed is always reported as i4 20.
     */
    fun cwio_get_wpm(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <i4>20</i4>
            </value>
        </param>
    </params>
</methodResponse>"""
    }


    //rig.get_bws
    fun get_bws(): String {
        // The reply array holds one value that contains only whitespace.
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <array>
                    <data>
                        <value>

                        </value>
                    </data>
                </array>
            </value>
        </param>
    </params>
</methodResponse>"""
    }

    /**
     * Returns a nested array whose inner list starts with the label "Bandwidth", followed by 21
     * width values from 200 to 3200.
     */
    fun get_bws2(): String {
        return """<?xml version="1.0"?>
<methodResponse>
    <params>
        <param>
            <value>
                <array>
                    <data>
                        <value>
                            <array>
                                <data>
                                    <value>Bandwidth</value>
                                    <value>200</value>
                                    <value>400</value>
                                    <value>600</value>
                                    <value>850</value>
                                    <value>1100</value>
                                    <value>1350</value>
                                    <value>1500</value>
                                    <value>1650</value>
                                    <value>1800</value>
                                    <value>1950</value>
                                    <value>2100</value>
                                    <value>2200</value>
                                    <value>2300</value>
                                    <value>2400</value>
                                    <value>2500</value>
                                    <value>2600</value>
                                    <value>2700</value>
                                    <value>2800</value>
                                    <value>2900</value>
                                    <value>3000</value>
                                    <value>3200</value>
                                </data>
                            </array>
                        </value>
                    </data>
                </array>
            </value>
        </param>
    </params>
</methodResponse>"""

    }


}
