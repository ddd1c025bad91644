/*
 * Default PinClock, which reads system wall time and the monotonic nanoTime counter in
 * milliseconds.
 */
package io.pelvenor.kiosk.desktop

internal object SystemPinClock : PinClock {
    override fun wallMs(): Long = System.currentTimeMillis()

    override fun elapsedMs(): Long = System.nanoTime() / 1_000_000L
}
