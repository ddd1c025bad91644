package io.pelvenor.host.desktop

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Whether the app has started shutting down. Set before the browser engine is disposed and the
 * application exits, so errors thrown while Skia surfaces are torn down can be recognised as part
 * of the exit rather than real faults.
 */
object AppShutdown {
    val begun: AtomicBoolean = AtomicBoolean(false)
}

private val skiaPackages = listOf("org.jetbrains.skia.", "org.jetbrains.skiko.")

/**
 * True when shutdown has begun and [throwable] comes from Skia/skiko: some throwable in its cause
 * chain is a Skia/skiko class or was thrown through a Skia/skiko frame. Before shutdown nothing is
 * benign, so real rendering faults are never hidden.
 */
fun isBenignSkiaShutdown(throwable: Throwable): Boolean {
    if (!AppShutdown.begun.get()) return false
    val seen = HashSet<Throwable>()
    var current: Throwable? = throwable
    // The seen set stops a cause chain that loops back on itself.
    while (current != null && seen.add(current)) {
        if (isSkiaName(current.javaClass.name) || current.stackTrace.any { isSkiaName(it.className) }) {
            return true
        }
        current = current.cause
    }
    return false
}

private fun isSkiaName(className: String): Boolean = skiaPackages.any { className.startsWith(it) }

/**
 * Wraps the default uncaught-exception handler so that Skia/skiko errors thrown on render threads
 * after shutdown has begun are dropped instead of printed as crashes. Everything else goes to the
 * handler that was installed before, or gets the JVM's own treatment when there was none.
 */
fun installShutdownExceptionGuard() {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        when {
            isBenignSkiaShutdown(throwable) -> Unit
            previous != null -> previous.uncaughtException(thread, throwable)
            // ThreadGroup.uncaughtException would call this handler again, so the JVM's default
            // output is reproduced here.
            else -> {
                System.err.print("Exception in thread \"${thread.name}\" ")
                throwable.printStackTrace(System.err)
            }
        }
    }
}
