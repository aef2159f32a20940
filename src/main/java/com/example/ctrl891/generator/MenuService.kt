/*
 * Loads a classpath text table of radio menu items into MenuEntry objects and can export them as a
 * TypeScript file of JSON for the frontend. loadMenu splits each line into id, name, value spec,
 * digit count and optional default. Specs containing ':' go to parseNominal as key:label lists,
 * specs containing '-' go to parseRange as numeric bounds, and a few names get fixed ranges.
 * entries starts empty, so init or saveTs must run before findEntry can match anything.
 */
package com.example.ctrl891.generator

import com.example.ctrl891.model.FullEntry
import com.example.ctrl891.model.KeyValue
import com.example.ctrl891.model.MenuEntry
import com.example.ctrl891.model.MenuEntryType
import com.example.ctrl891.model.NominalEntry
import com.example.ctrl891.model.RangeEntry
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import mu.KotlinLogging
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.core.io.ResourceLoader
import org.springframework.stereotype.Service
import java.io.File

@Service
class MenuService {

	private val logger = KotlinLogging.logger {}

	@Autowired private lateinit var resourceLoader: ResourceLoader

	fun init( ) {
		this.entries = this.loadMenu()
	}

	/**
	 * Returns the first entry with this exact id, so a later duplicate id is never found.
	 */
	fun findEntry(id: String): MenuEntry? {
		return entries.find { it.id == id }
	}

	fun loadMenu(): List<MenuEntry> {
		// Every non-blank line must be at least 5 characters and contain '#', or a substring call
		// throws and the whole load fails.
		val resource = resourceLoader.getResource("classpath:data/ft891_menu.txt");
		val st = resource.getInputStream().bufferedReader().use { it.readText() }

		val entriesList = ArrayList<MenuEntry>()
		val ls = st.lines()
		for (l in ls) {
			if (l.isBlank()) continue
			// line layout: 4-char id, separator, name '#' values, digit count, optional '!' default
			val id = l.substring(0, 4)
			val right = l.substring(5)
			// The default is read after the last '!', and the character just before it (or before
			// the line end) is the digit count. For "X#1 - 5 2!3" this gives name "X", parse "1 -
			// 5 ", digits "2" and default "3".
			val ind1 = right.lastIndexOf('!')
			val lastIndex = if (ind1 != -1) ind1 else right.length
			val ind2 = right.indexOf('#')
			val name = right.substring(0, ind2)
			val parse = right.substring(ind2 + 1, lastIndex - 1)
			var default = "n/a"
			if (ind1 != -1) {
				default = right.substring(lastIndex + 1)
			}
			val digits = right.substring(lastIndex - 1, lastIndex)

			// Text from "(P2=" on is dropped from the value list below but is still searched for
			// the step.
			val ind3 = parse.indexOf("(P2=")

			val msecText = "msec/step"
			val khzText = "kHz/step"
			val hzText = "Hz/step"
			// The step is the number between the last comma before the unit text and the unit, and
			// it is taken from the start if there is no comma. "kHz/step" is checked before
			// "Hz/step" because it also contains "Hz/step".
			val step: Int? = when {
				parse.contains(msecText) -> {
					val msecI = parse.indexOf(msecText)
					val msecIS = parse.lastIndexOf(",", msecI)
					val msecStr = parse.substring(msecIS + 1, msecI)
					msecStr.trim().toInt()
				}
				parse.contains(khzText) -> {
					val msecI = parse.indexOf(khzText)
					val msecIS = parse.lastIndexOf(",", msecI)
					val msecStr = parse.substring(msecIS + 1, msecI)
					msecStr.trim().toInt()
				}
				parse.contains(hzText) -> {
					val msecI = parse.indexOf(hzText)
					val msecIS = parse.lastIndexOf(",", msecI)
					val msecStr = parse.substring(msecIS + 1, msecI)
					msecStr.trim().toInt()
				}
				else -> null
			}

			val parseVals = if (ind3 == -1) parse else parse.substring(0, ind3)
			val parseVals2 = parseVals.trim()
			// The LCUT and HCUT names ignore their parsed values and get fixed Hz bounds flagged
			// as filters.
			if (parseVals2.indexOf(':') > -1) {
				if (name.contains("LCUT FREQ")) {
					val ii = digits.toInt()
					entriesList.add(RangeEntry(id = id, name = name, min = 100, max = 1000, unit = "Hz", decimal = false, filter = true, digits = ii, default = default));
				} else if (name.contains("HCUT FREQ")) {
					val ii = digits.toInt()
					entriesList.add(RangeEntry(id = id, name = name, min = 700, max = 4000, unit = "Hz", decimal = false, filter = true, digits = ii, default = default));
				} else {
					parseNominal(parseVals2, entriesList, id, name, digits, default)
				}
			} else {
				// Here the parsed default is replaced by "0".
				if (name.contains("BEACON INTERVAL")) {
					val ii = digits.toInt()
					entriesList.add(RangeEntry(id = id, name = name, min = 0, max = 69, unit = "sec", decimal = false, filter = false, digits = ii, default = "0"));
				} else if (parseVals2.indexOf('-') > -1) {
					parseRange(parseVals2, entriesList, id, name, digits, default, step)
				} else {
					// A line with neither ':' nor '-' is logged and produces no entry.
					logger.info("------------ELSE " + parseVals2)
				}
			}
		}
		return entriesList.toList()
	}

	private fun parseRange(
		parseVals2: String,
		entriesList: ArrayList<MenuEntry>,
		id: String,
		name: String,
		digits: String,
		default: String,
		step: Int?,
	) {
		// kHz is tested before Hz because the longer unit contains the shorter one, and the
		// literal "null" is returned when no unit matches.
		fun getUnit(s: String): String { //raw string
			if (s.contains("kHz")) {
				return "kHz"
			}
			if (s.contains("min")) {
				return "min"
			}
			if (s.contains("msec")) {
				return "msec"
			}
			if (s.contains("Hz")) {
				return "Hz"
			}
			return "null"
		}

		fun removeUnit(s: String): String {
			return s.replace("kHz", "").replace("min", "").replace("msec", "").replace("Hz", "")
				.trim()
		}

		// Collapses a zero midpoint, so "-20 - 0 - 20" becomes "-20 - 20".
		val st = if (parseVals2.indexOf("- 0 -") > -1) {
			parseVals2.replace("- 0 -", "-")
		} else parseVals2
		val st2 = st.trim()
		val k = st2.indexOf("(")
		val x = if (k > -1) {
			st2.substring(0, k)
		} else st2
		val un = if (k > -1) {
			st.substring(k)
		} else ""
		// The bounds must be separated by a spaced " - ". With fewer parts, spl[1] throws after
		// the log line.
		val spl = x.trim().split(" - ")
		if (spl.size != 2) {
			logger.info("ERRRRROORRRRR ")
		}

		val part1 = spl[0]
		val part2 = spl[1]

		// Decimal bounds are stored times ten and truncated, so "0.5 - 2.5" gives min 5 and max
		// 25. For these entries the unit is the parenthesised tail and no step is passed.
		val decimal: Boolean = part1.contains(".") || part2.contains(".")
		if (decimal) {
			val min = (part1.toDouble() * 10).toInt()
			val max = (part2.toDouble() * 10).toInt()

			entriesList.add(
				RangeEntry(id = id, name = name, min = min, max = max, unit = un, decimal = decimal, digits = digits.toInt(), default = default)
			)
		} else {
			// These two names take fixed bounds, and the parsed values and step are not used.
			if (name == "QUICK SPL FREQ") {
				entriesList.add(
					RangeEntry(
						id = id, name = name, min = -20, max = 20, unit = "kHz", decimal = false,
						digits = digits.toInt(), default = default
					)
				);
			} else if (name == "REF FREQ ADJ") {
				entriesList.add(
					RangeEntry(
						id = id, name = name, min = -25, max = 25, unit = "", decimal = false,
						digits = digits.toInt(), default = default
					)
				)
			} else {
				// The unit comes only from the upper bound, and all unit words are stripped before
				// toInt.
				val unit = getUnit(part2)
				val min = removeUnit(part1).toInt()
				val max = removeUnit(part2).toInt()

				entriesList.add(
					RangeEntry(
						id = id, name = name, min = min, max = max, unit = unit, decimal = decimal,
						digits = digits.toInt(), default = default, step = step
					)
				);
			}
		}

	}

	private fun parseNominal(
		parseVals2: String,
		entriesList: ArrayList<MenuEntry>,
		id: String,
		name: String,
		digits: String,
		default: String,
	) {
		// Each key is assumed to be one character sitting two places before its ':'. For "0:OFF
		// 1:ON", the first label ends two characters before the second ':', and the next key text
		// " 1" starts there, giving (0,"OFF") and (1,"ON").
		val valueList = ArrayList<KeyValue>()
		var prev = 0
		var startp = 0
		var interval = false
		while (true) {
			interval = false
			val delim = ':'
			val nextIndex = parseVals2.indexOf(delim, prev)
			if (nextIndex == -1) break
			val st = parseVals2.substring(startp, nextIndex)
			val nextIndex2 = parseVals2.indexOf(delim, nextIndex + 1)
			if (nextIndex2 == -1) {
				// interval is true only when the character before the last key is '-', because
				// each earlier pass resets it.
				val el = parseVals2.get(startp - 1)
				if (el == '-') {
					interval = true
				}
				val st2 = parseVals2.substring(nextIndex + 1)
				valueList.add(KeyValue(st.trim().toInt(), st2.trim()))
				break
			}
			val st2 = parseVals2.substring(nextIndex + 1, nextIndex2 - 2)
			// A '-' joining a label to the next key is removed from the label.
			val st22 = if (st2.endsWith("-")) {
				st2.substring(0, st2.length - 1)
			} else st2

			valueList.add(KeyValue(st.trim().toInt(), st22.trim()))
			prev = nextIndex2 - 2
			startp = nextIndex2 - 2
		}

		entriesList.add(NominalEntry(id = id, name = name, values = valueList, interval = interval, digits = digits.toInt(), default = default))
	}

	fun saveTs() {
		logger.info("init")
		entries = loadMenu()
		val sb = StringBuilder()
		val sb2 = StringBuilder()
		sb.append("export const MENU_DEFAULT=0;")
		sb.append('\n')
		sb.append("export const menustate={")
		sb.append('\n')
		sb2.append("export const menuinfo= [")
		sb2.append('\n')
		val fullList = ArrayList<FullEntry>()
		var groups = 0;
		// Before each id ending in "01", a group header with id prefix+"00" and type "m" is added.
		// Its name is taken from menuGroups in order, so more "01" ids than group names makes the
		// lookup throw.
		entries.forEach {
			sb.append("M" + it.id + ": MENU_DEFAULT,")
			sb.append('\n')
			if (it.id.endsWith("01")) {
				val pre = it.id.substring(0, 2)
				fullList.add(FullEntry(pre + "00", menuGroups[groups], "m", 0))
				groups += 1;
			}
			// Only nominal ("n") and range ("r") entries are exported, and any other type is
			// skipped.
			if (it.etype == MenuEntryType.NOMINAL && it is NominalEntry) {
				fullList.add(
					FullEntry(
						it.id, it.name, "n", it.digits, null, null,
						null, null, null, it.values, it.interval, it.default
					)
				)
			} else if (it.etype == MenuEntryType.RANGE && it is RangeEntry) {
				fullList.add(
					FullEntry(
						it.id, it.name, "r", it.digits, it.min, it.max, it.unit, it.decimal, it.filter,
						null, null, it.default, it.step
					)
				)
			}
		}
		sb.append("}")
		sb.append('\n')
		sb2.append("]")
		sb2.append('\n')
		val i = Json { prettyPrint = true }
		val json = i.encodeToString(fullList.toList())
		// The path is relative to the process working directory, and the file is overwritten.
		val path = "../frontend/src/data/MenuData.ts"
		val file = File(path)
		logger.info("write menu json " + file.absolutePath)
		file.writeText("export const menu_data=\r\n" + json);
		logger.info("init end")
	}

	/**
	 * The order must match the order in which "01" ids appear in the menu file.
	 */
	val menuGroups = listOf<String>("AGC", "DISPLAY", "DVS", "KEYER", "GENERAL",
		"MODE AM", "MODE CW", "MODE DAT", "MODE FM", "MODE RTTY", "MODE SSB",
		"RX DSP", "SCOPE", "TUNING", "TX AUDIO", "TX GNRL", "VERSION"
	)


	var entries = listOf<MenuEntry>()

}
