/*
 * Tests that isBenignSkiaShutdown accepts only throwables from Skia or Skiko classes, directly or
 * as a cause, and only after AppShutdown.begun is set. It also tests that
 * installShutdownExceptionGuard swallows those on uncaught paths and passes every other throwable
 * to the previous default handler. Both the flag and the default handler are global, so restore
 * resets them after each test.
 */
package io.pelvenor.host.desktop

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AppShutdownTest {
    private val original = Thread.getDefaultUncaughtExceptionHandler()

    @AfterEach
    fun restore() {
        AppShutdown.begun.set(false)
        Thread.setDefaultUncaughtExceptionHandler(original)
    }

    /**
     * Each case differs only in the class named by its single stack frame.
     */
    private fun thrownIn(className: String) = IllegalStateException("closed").apply {
        stackTrace = arrayOf(StackTraceElement(className, "flush", null, 1))
    }

    @Test
    fun `only skia errors after shutdown began are benign`() {
        val skia = thrownIn("org.jetbrains.skia.Surface")
        assertFalse(isBenignSkiaShutdown(skia))
        AppShutdown.begun.set(true)
        assertTrue(isBenignSkiaShutdown(skia))
        // The Skiko frame sits on the cause, not on the wrapper, so causes are inspected too.
        assertTrue(isBenignSkiaShutdown(RuntimeException(thrownIn("org.jetbrains.skiko.SkiaLayer"))))
        // A package that merely begins with the skiko name is rejected, so the match respects the
        // package boundary.
        assertFalse(isBenignSkiaShutdown(thrownIn("org.jetbrains.skikoish.Other")))
        assertFalse(isBenignSkiaShutdown(thrownIn("io.pelvenor.Other")))
    }

    @Test
    fun `guard drops skia errors after shutdown and passes the rest on`() {
        val seen = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(seen) { seen += e } }
        installShutdownExceptionGuard()
        AppShutdown.begun.set(true)
        val skia = thrownIn("org.jetbrains.skia.Surface")
        val other = thrownIn("io.pelvenor.Other")
        // join makes each thread finish, and its uncaught exception get handled, before the
        // assertion runs.
        listOf(skia, other).forEach { e -> Thread { throw e }.apply { start(); join() } }
        assertEquals(listOf<Throwable>(other), seen)
    }
}
