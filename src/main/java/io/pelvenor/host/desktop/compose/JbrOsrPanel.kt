/*
 * Shows an off-screen browser inside a Swing panel. The render handler answers the engine's
 * questions about view size, screen position and scale from the panel. Its onPaint copies each
 * frame into a shared image while holding frameLock. paintComponent then draws that image,
 * stretched to the panel, on the event thread. Create the browser with asRendering so the handler
 * gets the frames, then call attachBrowser once to route resize, mouse, wheel, key and focus
 * events back to the browser.
 */
package io.pelvenor.host.desktop.compose

import java.awt.Graphics
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.image.BufferedImage
import java.awt.image.DataBufferInt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.swing.JPanel
import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering
import org.cef.handler.CefRenderHandlerAdapter

/**
 * The Swing component the JetBrains Runtime's off-screen browser paints into: each frame the
 * engine paints is copied into an image that this panel draws, and the panel's input goes back to
 * the browser.
 */
class JbrOsrPanel : JPanel() {
    /**
     * Guards frame, because onPaint writes it on the engine's paint callback while paintComponent
     * reads it on the event thread.
     */
    private val frameLock = Any()
    /**
     * Null until the first non-popup paint arrives, so paintComponent draws nothing before that.
     * It is replaced only when the painted size changes.
     */
    private var frame: BufferedImage? = null

    private val renderHandler = object : CefRenderHandlerAdapter() {
        // Reports the panel's logical size. A panel not yet laid out has width 0, which is
        // reported as 1, so the view never has zero extent.
        override fun getViewRect(browser: CefBrowser?): Rectangle =
            Rectangle(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))

        // Adds the panel's screen location to the view point. When the panel is not showing,
        // locationOnScreen would throw, so the point is returned unchanged.
        override fun getScreenPoint(browser: CefBrowser?, viewPoint: Point): Point =
            Point(viewPoint).apply { if (isShowing) locationOnScreen.let { translate(it.x, it.y) } }

        // On a Retina screen the engine paints at device pixels, which paintComponent scales back
        // down to the panel's size, so text stays sharp.
        override fun getDeviceScaleFactor(browser: CefBrowser?): Double =
            graphicsConfiguration?.defaultTransform?.scaleX ?: 1.0

        // Inside this method, width and height are the buffer's pixel size and hide the panel's
        // own. At scale 2, a 400x300 panel gets an 800x600 buffer.
        override fun onPaint(
            browser: CefBrowser?,
            popup: Boolean,
            dirtyRects: Array<out Rectangle>?,
            buffer: ByteBuffer,
            width: Int,
            height: Int,
        ) {
            // Popup frames, such as an open select list, are ignored. Only the main view is
            // copied.
            if (popup) return
            synchronized(frameLock) {
                // The image is reused while the size stays the same, so steady frames allocate
                // nothing. A new size allocates a new image and stores it.
                val image = frame?.takeIf { it.width == width && it.height == height }
                    ?: BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE).also { frame = it }
                // This is the image's own backing int array, so writing into it changes the image
                // directly.
                val pixels = (image.raster.dataBuffer as DataBufferInt).data
                // BGRA bytes read as little-endian ints are exactly ARGB ints; the engine's alpha
                // is premultiplied, hence the _PRE image type.
                val ints = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
                // Copies the whole frame and ignores dirtyRects. The count is the smaller of the
                // image and the buffer, so a short buffer cannot overrun either one.
                ints.get(pixels, 0, minOf(pixels.size, ints.remaining()))
            }
            // repaint only queues a paint request, which Swing runs on the event thread.
            repaint()
        }
    }

    /** The rendering to create the browser with, so that it paints into this panel. */
    fun asRendering(): CefRendering = CefRendering.CefRenderingWithHandler(renderHandler, this)

    /**
     * The super call paints the panel background first, so it shows before the first frame
     * arrives.
     */
    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        synchronized(frameLock) {
            // Scales the device-pixel frame down to the panel's logical size, for example an
            // 800x600 frame into a 400x300 panel. While this holds the lock, onPaint waits.
            frame?.let { g.drawImage(it, 0, 0, width, height, null) }
        }
    }

    /**
     * Keeps [browser]'s view the size of this panel and forwards the panel's mouse, wheel and key
     * input to it. Focus traversal keys are turned off so Tab reaches the page's fields.
     */
    fun attachBrowser(browser: CefBrowser) {
        // The panel must be focusable to receive key events at all. mousePressed asks for focus
        // below.
        isFocusable = true
        focusTraversalKeysEnabled = false
        // Sizes the browser now if the panel is already laid out. Later sizes come from the resize
        // listener.
        if (width > 0 && height > 0) browser.wasResized(width, height)
        addComponentListener(object : ComponentAdapter() {
            // Fires on every panel resize and passes the panel's current logical size.
            override fun componentResized(e: ComponentEvent) = browser.wasResized(width, height)
        })
        // One adapter serves the mouse, motion and wheel listeners, all registered below.
        val mouse = object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // A click takes keyboard focus, so typing afterwards reaches the page through the
                // key listener.
                requestFocusInWindow()
                browser.sendMouseEvent(e)
            }

            override fun mouseReleased(e: MouseEvent) = browser.sendMouseEvent(e)

            override fun mouseClicked(e: MouseEvent) = browser.sendMouseEvent(e)

            override fun mouseEntered(e: MouseEvent) = browser.sendMouseEvent(e)

            override fun mouseExited(e: MouseEvent) = browser.sendMouseEvent(e)

            override fun mouseMoved(e: MouseEvent) = browser.sendMouseEvent(e)

            override fun mouseDragged(e: MouseEvent) = browser.sendMouseEvent(e)

            override fun mouseWheelMoved(e: MouseWheelEvent) = browser.sendMouseWheelEvent(e)
        }
        addMouseListener(mouse)
        addMouseMotionListener(mouse)
        addMouseWheelListener(mouse)
        // Typed, pressed and released keys all go through unchanged. Tab is included because
        // traversal keys are off.
        addKeyListener(object : KeyListener {
            override fun keyTyped(e: KeyEvent) = browser.sendKeyEvent(e)

            override fun keyPressed(e: KeyEvent) = browser.sendKeyEvent(e)

            override fun keyReleased(e: KeyEvent) = browser.sendKeyEvent(e)
        })
        addFocusListener(object : FocusAdapter() {
            // Mirrors panel focus into the browser, so the page's focused field gains or loses
            // focus with the panel.
            override fun focusGained(e: FocusEvent) = browser.setFocus(true)

            override fun focusLost(e: FocusEvent) = browser.setFocus(false)
        })
    }
}
