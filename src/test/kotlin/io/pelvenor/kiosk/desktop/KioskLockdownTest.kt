/*
 * Checks the corner listener of KioskLockdown. Five clicks in the corner call onFiveTap, a click
 * outside it resets the count, and allowEscapeHatch = false turns the gesture off. tap sends a
 * plain MOUSE_CLICKED event with a throwaway panel as its source.
 */
package io.pelvenor.kiosk.desktop

import java.awt.event.MouseEvent
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class KioskLockdownTest {
    private fun tap(lockdown: KioskLockdown, x: Int, y: Int) {
        val panel = JPanel()
        lockdown.createCornerMouseListener()
            .mouseClicked(MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false))
    }

    @Test
    fun `five corner taps open the menu unless the escape hatch is off`() {
        var opened = 0
        val lockdown = KioskLockdown(onFiveTap = { opened++ })
        repeat(4) { tap(lockdown, 10, 10) }
        tap(lockdown, 300, 300)
        repeat(4) { tap(lockdown, 10, 10) }
        assertEquals(0, opened, "a tap outside the corner restarts the count")
        // (80, 80) completes the count, so the corner zone reaches at least that far, while (300,
        // 300) lies outside it.
        tap(lockdown, 80, 80)
        assertEquals(1, opened)

        val locked = KioskLockdown(allowEscapeHatch = false, onFiveTap = { opened++ })
        repeat(5) { tap(locked, 10, 10) }
        assertEquals(1, opened)
    }
}
