/*
 * Starts the macOS Sparkle updater by loading its framework with JNA and sending Objective-C
 * messages through the runtime. ensureLoaded must run first. startUpdater then builds a callback
 * that allocates and initialises the updater controller, queues it on the main dispatch queue, and
 * returns before it runs. Updater reads loaded and started to decide whether its own poll loop
 * should step aside.
 */
package io.pelvenor.host.desktop.updater

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer

/**
 * Sparkle.framework, the native updater of macOS, driven through the Objective-C runtime with
 * JNA. Sparkle reads its feed URL and key from the app bundle's Info.plist.
 */
object SparkleBridge {
    @Suppress("FunctionName")
    private interface ObjC : Library {
        /**
         * Returns null when no class of that name is registered; startUpdater turns that into an
         * exception.
         */
        fun objc_getClass(name: String): Pointer?

        fun sel_registerName(name: String): Pointer

        /**
         * Both overloads bind to the same C symbol, and JNA passes arguments by the Kotlin
         * signature used.
         */
        fun objc_msgSend(receiver: Pointer, selector: Pointer): Pointer?

        // Fixed arguments, not varargs: arm64 passes variadic arguments differently.
        fun objc_msgSend(receiver: Pointer, selector: Pointer, flag: Boolean, a: Pointer?, b: Pointer?): Pointer?
    }

    @Suppress("FunctionName")
    private interface Dispatch : Library {
        fun dispatch_async_f(queue: Pointer, context: Pointer?, work: Work)
    }

    private fun interface Work : Callback {
        fun invoke(context: Pointer?)
    }

    /**
     * Volatile, because loaded may be read from threads other than the one that loaded the
     * framework.
     */
    @Volatile
    private var framework: NativeLibrary? = null

    /** Held so the callback is not collected before the main thread runs it. */
    private var pending: Work? = null

    /** True once Sparkle.framework is loaded. */
    val loaded: Boolean get() = framework != null

    /** True once [startUpdater] has handed Sparkle's start to the main thread. */
    @Volatile
    var started: Boolean = false
        private set

    /** Loads Sparkle.framework on macOS; elsewhere, or when it is missing, [loaded] stays false. */
    fun ensureLoaded(isMac: Boolean) {
        // A no-op off macOS or when the framework is already loaded.
        if (!isMac || framework != null) return
        // A missing framework becomes null instead of an exception.
        framework = runCatching { NativeLibrary.getInstance("Sparkle") }.getOrNull()
    }

    /**
     * Creates the SPUStandardUpdaterController that starts Sparkle. AppKit wants it on the main
     * thread, so it is created there; a missing class throws here so the caller can fall back.
     */
    fun startUpdater() {
        checkNotNull(framework) { "Sparkle.framework is not loaded" }
        val objc = Native.load("objc", ObjC::class.java)
        val controllerClass = checkNotNull(objc.objc_getClass("SPUStandardUpdaterController")) {
            "SPUStandardUpdaterController not found"
        }
        // Runs later on the main thread. It sends alloc, then init with true so the updater starts
        // at once, and passes no delegates.
        val work = Work {
            val instance = objc.objc_msgSend(controllerClass, objc.sel_registerName("alloc"))
            // Kept for the app's lifetime: the alloc/init reference is never released.
            objc.objc_msgSend(
                checkNotNull(instance),
                objc.sel_registerName("initWithStartingUpdater:updaterDelegate:userDriverDelegate:"),
                true,
                null,
                null,
            )
        }
        pending = work
        // The main queue is the global _dispatch_main_q in libSystem, and its address is the queue
        // pointer dispatch_async_f expects.
        val mainQueue = NativeLibrary.getInstance("System").getGlobalVariableAddress("_dispatch_main_q")
        Native.load("System", Dispatch::class.java).dispatch_async_f(mainQueue, null, work)
        // Set as soon as the work is queued, not when it has run, so a failure inside the work is
        // not seen here.
        started = true
    }
}
