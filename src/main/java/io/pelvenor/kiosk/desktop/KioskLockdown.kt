package io.pelvenor.kiosk.desktop

import java.awt.Component
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Keyboard and gesture lockdown for kiosk mode.
 *
 * All DANGEROUS key combinations are consumed by the dispatcher before they
 * reach the UI. ALLOWED keys (Tab, Enter, Space, arrows, digits, letters,
 * Backspace) pass through normally.
 */
class KioskLockdown(
    private val allowEscapeHatch: Boolean = true,
    private val onFiveTap: () -> Unit,
    private val tapIntervalMs: Long = 1500L,
) {
    private val log: Logger = LoggerFactory.getLogger(KioskLockdown::class.java)

    companion object {
        /** Key code that activates the manager menu. */
        const val TAP_KEY = KeyEvent.VK_F12
        const val TAP_COUNT = 5

        /** Size of the top-left corner zone used by the 5-tap touch gesture (pixels). */
        const val CORNER_SIZE_PX = 80
    }

    // ------------------------------------------------------------------
    // Key-event tap counter state
    // ------------------------------------------------------------------
    private var keyTapCount = 0
    private var keyLastTapMs = 0L

    // ------------------------------------------------------------------
    // The actual dispatcher — suppresses dangerous combos and counts taps
    // ------------------------------------------------------------------
    private val keyDispatcher = KeyEventDispatcher { e ->
        if (e.id == KeyEvent.KEY_PRESSED) {
            handleKeyPressed(e)
        }
        // Returning true consumes the event. The check covers pressed, released and typed events
        // alike, and applies even when the escape hatch is off.
        isSuppressed(e)
    }

    private fun isSuppressed(e: KeyEvent): Boolean {
        val code = e.keyCode
        val ex = e.modifiersEx
        // Infix `and` binds tighter than `!=`, so this tests the masked bit.
        val alt = ex and InputEvent.ALT_DOWN_MASK != 0
        val meta = ex and InputEvent.META_DOWN_MASK != 0
        return when {
            // Alt+F4
            (alt && code == KeyEvent.VK_F4) -> true
            // Cmd+Q
            (meta && code == KeyEvent.VK_Q) -> true
            // Cmd+W
            (meta && code == KeyEvent.VK_W) -> true
            // Alt+Tab (app-switcher)
            (alt && code == KeyEvent.VK_TAB) -> true
            // Cmd+Tab (app-switcher, macOS)
            (meta && code == KeyEvent.VK_TAB) -> true
            // Workspace keys (Linux SUPER)
            (code == KeyEvent.VK_WINDOWS) -> true
            // F11
            (code == KeyEvent.VK_F11) -> true
            // Escape
            (code == KeyEvent.VK_ESCAPE) -> true
            else -> false
        }
    }

    private fun handleKeyPressed(e: KeyEvent) {
        // With the hatch disabled, F12 taps are never counted, but suppression in the dispatcher
        // still runs.
        if (!allowEscapeHatch) return
        if (e.keyCode == TAP_KEY) {
            val now = System.currentTimeMillis()
            // A gap longer than tapIntervalMs restarts the sequence. The first tap ever always
            // restarts it because the last-tap time starts at 0. With 1500 ms, taps at 0, 1000,
            // 2000, 3000 and 4000 ms fire. A 1600 ms gap restarts the count at 1.
            if (now - keyLastTapMs > tapIntervalMs) {
                keyTapCount = 0
            }
            keyTapCount++
            keyLastTapMs = now
            // Resetting here makes a sixth quick tap start a new sequence rather than fire again.
            if (keyTapCount >= TAP_COUNT) {
                keyTapCount = 0
                log.debug("5-tap F12 sequence — opening manager menu")
                onFiveTap()
            }
        }
    }

    /** Install the keyboard lockdown. */
    fun install() {
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        kfm.addKeyEventDispatcher(keyDispatcher)
        log.info("Kiosk lockdown installed")
    }

    /** Remove the keyboard lockdown. */
    fun uninstall() {
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        kfm.removeKeyEventDispatcher(keyDispatcher)
        log.info("Kiosk lockdown uninstalled")
    }

    // ------------------------------------------------------------------
    // Touch / 5-tap zone gesture
    // ------------------------------------------------------------------
    private var cornerTapCount = 0
    private var cornerLastTapMs = 0L

    /**
     * Returns a [MouseAdapter] that listens for 5 rapid taps within a
     * [CORNER_SIZE_PX]-pixel top-left corner zone. Add it as a MouseListener
     * to a component.
     *
     * Example:
     * ```
     * lockdown.installCornerGesture(frame.contentPane)
     * ```
     */
    fun createCornerMouseListener(): MouseAdapter = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) {
            if (!allowEscapeHatch) return
            // Bounds are inclusive and relative to the component the listener is attached to.
            if (e.x <= CORNER_SIZE_PX && e.y <= CORNER_SIZE_PX) {
                val now = System.currentTimeMillis()
                if (now - cornerLastTapMs > tapIntervalMs) {
                    cornerTapCount = 0
                }
                cornerTapCount++
                cornerLastTapMs = now
                if (cornerTapCount >= TAP_COUNT) {
                    cornerTapCount = 0
                    log.debug("5-tap corner gesture — opening manager menu")
                    onFiveTap()
                }
            } else {
                // A click outside the corner breaks the corner sequence. Other keys do not break
                // the F12 sequence.
                cornerTapCount = 0
            }
        }
    }

    /** Attach [createCornerMouseListener] to [component]. */
    fun installCornerGesture(component: Component) {
        // Every listener created here shares this instance's corner counter, so taps on different
        // components add up.
        component.addMouseListener(createCornerMouseListener())
        log.info("Corner gesture listener installed on ${component::class.simpleName}")
    }
}
