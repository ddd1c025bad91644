package io.pelvenor.host.desktop.compose

import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.awt.Desktop

private val isMac: Boolean = (System.getProperty("os.name") ?: "").startsWith("Mac", ignoreCase = true)

/**
 * Starts the kiosk window floating and not minimised, so the absolute bounds it was created with
 * apply to a visible window (a maximised or fullscreen placement would override them).
 */
fun applyInitialWindowPlacement(windowState: WindowState) {
    windowState.placement = WindowPlacement.Floating
    windowState.isMinimized = false
}

/**
 * On macOS, Cmd+Q and the Dock's Quit reach the app through the system quit handler rather than
 * a window close, so this handler refuses them; the kiosk only exits from the manager menu.
 */
fun installMacQuitHandlerIfNeeded() {
    if (!isMac || !Desktop.isDesktopSupported()) return
    val desktop = Desktop.getDesktop()
    if (!desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) return
    desktop.setQuitHandler { _, response -> response.cancelQuit() }
}

/**
 * Objective-C runtime calls. objc_msgSend is declared with fixed arguments, not varargs, because
 * on Apple silicon variadic arguments are passed differently from the fixed ones it expects.
 */
private interface ObjC : Library {
    fun objc_getClass(name: String): Pointer

    fun sel_registerName(name: String): Pointer

    fun objc_msgSend(receiver: Pointer, selector: Pointer): Pointer

    fun objc_msgSend(receiver: Pointer, selector: Pointer, arg: Long): Pointer?
}

private interface Dispatch : Library {
    fun dispatch_async_f(queue: Pointer, context: Pointer?, work: DispatchWork)
}

private fun interface DispatchWork : Callback {
    fun invoke(context: Pointer?)
}

/** NSApplicationPresentationHideDock | NSApplicationPresentationHideMenuBar. */
private const val HIDE_DOCK_AND_MENU_BAR = (1L shl 1) or (1L shl 3)

/** Held for the life of the app so JNA's native callback stub is not collected before it runs. */
private val hidePresentation = DispatchWork {
    val objc = Native.load("objc", ObjC::class.java)
    val app = objc.objc_msgSend(objc.objc_getClass("NSApplication"), objc.sel_registerName("sharedApplication"))
    objc.objc_msgSend(app, objc.sel_registerName("setPresentationOptions:"), HIDE_DOCK_AND_MENU_BAR)
}

/**
 * On macOS, hides the menu bar and the Dock so the kiosk window covers the whole screen. AppKit
 * must be called on the main thread, which is not the AWT event thread, so the call is queued on
 * the main dispatch queue.
 */
fun hideMacMenuBarAndDockIfNeeded() {
    if (!isMac) return
    val system = NativeLibrary.getInstance("System")
    val mainQueue = system.getGlobalVariableAddress("_dispatch_main_q")
    Native.load("System", Dispatch::class.java).dispatch_async_f(mainQueue, null, hidePresentation)
}
