/*
 * Toggles a menu setting between blinkMax and blinkMin every 100 ms until the shared count reaches
 * blinkCycles, then restores initialState. Count must be non-null.
 */
package com.example.ctrl891.service

import java.util.concurrent.atomic.AtomicReference

internal class StartupBlink(
    private val count: AtomicReference<Int?>,
    private val service: CatService,
    private val initialState: AtomicReference<Int?>,
) : () -> Unit {
    override fun invoke() {
        while (count.get()!! < service.blinkCycles) {
            service.sendMenuSet(service.blinkId, service.blinkMax)
            Thread.sleep(100)
            service.sendMenuSet(service.blinkId, service.blinkMin)
            Thread.sleep(100)
            count.set(count.get()!! + 1)
        }

        // restore the state read before blinking, if any
        val state = initialState.get()
        // A stored state of 0 restores nothing and leaves the setting at blinkMin.
        if (state != 0) {
            service.sendMenuSet(service.blinkId, state!!)
        }
    }
}
