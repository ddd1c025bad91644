package io.pelvenor.kiosk.desktop

/**
 * Clock seam the lockout policy reads from, so tests can inject a fake.
 */
interface PinClock {
    /** Wall-clock milliseconds. */
    fun wallMs(): Long

    /** Elapsed milliseconds since some fixed origin. */
    fun elapsedMs(): Long
}
