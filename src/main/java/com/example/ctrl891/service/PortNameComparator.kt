/*
 * Orders serial ports by system port name, using case-sensitive String comparison.
 */
package com.example.ctrl891.service

import com.example.ctrl891.model.PortInfo

internal class PortNameComparator : Comparator<PortInfo> {
    override fun compare(a: PortInfo, b: PortInfo): Int = a.systemPortName.compareTo(b.systemPortName)
}
