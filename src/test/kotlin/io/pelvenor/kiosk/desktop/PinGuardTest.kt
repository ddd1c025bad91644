/*
 * Covers the manager PIN guard. PinLockoutState counts failures in a FilePinLockoutStore and locks
 * for lockoutDurationMs after maxAttempts, reading time from an injected PinClock that FakeClock
 * lets tests set. PinHashStore keeps a salted hash in a file and rewrites a legacy single-SHA-256
 * entry on a successful verify. PinVerifyContent joins both in the Compose unlock screen, and
 * DesktopManagedConfig can supply the PIN and the escape-hatch flag. Each test instance gets a new
 * temp folder, so every test starts with no files.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PinGuardTest {
    private val dir: File = Files.createTempDirectory("pin").toFile()

    /**
     * Both times are plain fields, so a test can move time forward or build a clock with elapsed
     * back at 0.
     */
    private class FakeClock(var wall: Long, var elapsed: Long) : PinClock {
        override fun wallMs() = wall
        override fun elapsedMs() = elapsed
    }

    /**
     * Every lockout built here shares one lockout file, so a new instance behaves like the same
     * kiosk after a restart.
     */
    private fun lockout(clock: PinClock) =
        PinLockoutState(FilePinLockoutStore(File(dir, "lockout.properties")), clock, maxAttempts = 5, lockoutDurationMs = 60_000L)

    @Test
    fun `fifth wrong PIN locks for 60 s, across a restart, and a success clears the count`() {
        val clock = FakeClock(1_000_000L, 5_000L)
        val state = lockout(clock)
        // recordFailure returns true only for the failure that starts a lockout, so the first four
        // return false.
        repeat(4) { assertFalse(state.recordFailure()) }
        assertFalse(state.isLocked())
        assertTrue(state.recordFailure())
        assertTrue(state.isLocked())
        // The clock has not moved since the lock began, so the full 60 000 ms remain.
        assertEquals(60_000L, state.remainingLockoutMs())

        // A restart resets the monotonic clock; the wall deadline still holds the lockout.
        val restarted = lockout(FakeClock(1_030_000L, 0L))
        // The lock began at wall 1 000 000, so its deadline is 1 060 000 and about 30 s remain at
        // 1 030 000.
        assertTrue(restarted.isLocked())
        // A wall clock moved back is capped at one lockout duration.
        assertEquals(60_000L, lockout(FakeClock(900_000L, 0L)).remainingLockoutMs())
        // 1 061 000 is past the 1 060 000 deadline, so the lockout is over.
        assertFalse(lockout(FakeClock(1_061_000L, 70_000L)).isLocked())

        clock.wall += 61_000L
        clock.elapsed += 61_000L
        assertFalse(state.isLocked())
        repeat(4) { state.recordFailure() }
        state.clearOnSuccess()
        // Without clearOnSuccess this would be the fifth failure and would lock.
        assertFalse(state.recordFailure(), "the count starts over after a success")
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `after the failure that starts a lockout the right PIN does not unlock until it ends`() = runComposeUiTest {
        val clock = FakeClock(1_000_000L, 5_000L)
        val store = PinHashStore(File(dir, "kiosk-pin-hash")).apply { setPin("4321") }
        val lockout = lockout(clock)
        var unlocked = false
        setContent {
            // remember keeps the same field states across recompositions, so typed text and error
            // state persist between submits.
            val fields = remember { PinVerifyFields(mutableStateOf(""), mutableStateOf(""), mutableStateOf(false)) }
            Column { PinVerifyContent(store, lockout, fields, onUnlocked = { unlocked = true }, onDismiss = {}) }
        }
        fun submit(pin: String) {
            onNode(hasSetTextAction()).performTextInput(pin)
            onNodeWithText("Unlock").performClick()
        }
        // Five wrong PINs reach maxAttempts and start the 60 s lockout.
        repeat(5) { submit("9999") }
        onNodeWithText("Locked out for 60s").assertExists()
        // The correct PIN entered during the lockout must neither unlock nor clear the lockout
        // message.
        submit("4321")
        assertFalse(unlocked)
        onNodeWithText("Locked out for 60s").assertExists()

        // Moving both clocks 61 s ahead passes the deadline, so the same PIN now unlocks.
        clock.wall += 61_000L
        clock.elapsed += 61_000L
        submit("4321")
        assertTrue(unlocked)
    }

    @Test
    fun `stored PIN verifies, and a garbled file reads as corrupt`() {
        val file = File(dir, "kiosk-pin-hash")
        val store = PinHashStore(file)
        assertEquals(PinHashState.NotConfigured, store.state())
        store.setPin("2468")
        assertEquals(PinHashState.Configured, store.state())
        assertTrue(store.verify("2468"))
        assertFalse(store.verify("2469"))
        // The salt part is not hex, so the file reads as Corrupt rather than NotConfigured, and
        // verify fails.
        file.writeText("zz:00")
        assertEquals(PinHashState.Corrupt, store.state())
        assertFalse(store.verify("2468"))
    }

    @Test
    fun `a PIN stored as one salted SHA-256 still verifies and is stored again stretched`() {
        val file = File(dir, "kiosk-pin-hash")
        fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        fun sha256(salt: ByteArray, pin: String) =
            MessageDigest.getInstance("SHA-256").run { update(salt); update(pin.toByteArray()); hex(digest()) }
        val salt = ByteArray(16) { it.toByte() }
        // The legacy layout: a hex salt, a colon, then the hex SHA-256 of the salt bytes followed
        // by the PIN bytes.
        file.writeText("${hex(salt)}:${sha256(salt, "2468")}")
        val store = PinHashStore(file)
        assertFalse(store.verify("2469"))
        assertTrue(store.verify("2468"))
        // takeLast(2) keeps the salt and the hash whatever fields the new format puts in front of
        // them.
        val (newSalt, newHash) = file.readText().split(":").takeLast(2)
        val newSaltBytes = newSalt.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // A single SHA-256 with the new salt must not give the stored hash, which shows the PIN
        // was hashed again in the stretched form.
        assertNotEquals(sha256(newSaltBytes, "2468"), newHash, "the stored hash is no longer one SHA-256")
        assertTrue(store.verify("2468"))
    }

    @Test
    fun `managed-config PIN becomes the stored PIN only when valid`() {
        val file = File(dir, "kiosk-pin-hash")
        val store = PinHashStore(file)
        // An empty PIN and a two-digit PIN are both rejected, so nothing is stored.
        applyManagedConfigPinOverride(DesktopManagedConfig("", true), store)
        applyManagedConfigPinOverride(DesktopManagedConfig("12", true), store)
        assertEquals(PinHashState.NotConfigured, store.state())

        applyManagedConfigPinOverride(DesktopManagedConfig("4321", true), store)
        assertTrue(store.verify("4321"))
        val saved = file.readText()
        // Applying the same PIN again leaves the file byte for byte unchanged, so it is not salted
        // afresh on every start.
        applyManagedConfigPinOverride(DesktopManagedConfig("4321", true), store)
        assertEquals(saved, file.readText(), "a PIN that already verifies is left alone")

        file.writeText("garbage")
        applyManagedConfigPinOverride(DesktopManagedConfig("4321", true), store)
        assertTrue(store.verify("4321"), "a corrupt file is replaced")
    }

    @Test
    fun `managed config reads property over file over default`() {
        val file = File(dir, "kiosk-managed-config.json")
        assertEquals(DesktopManagedConfig("", true), DesktopManagedConfig.read(file))
        // managerPin is trimmed and unknown keys are ignored.
        file.writeText("""{"managerPin":" 1357 ","allowEscapeHatch":false,"other":1}""")
        assertEquals(DesktopManagedConfig("1357", false), DesktopManagedConfig.read(file))
        try {
            // The system property takes precedence over the file only when its value parses; "1"
            // reads as true.
            System.setProperty("pelvenor.kiosk.allowEscapeHatch", "yes")
            assertFalse(DesktopManagedConfig.read(file).allowEscapeHatch, "an unparsable property falls through")
            System.setProperty("pelvenor.kiosk.allowEscapeHatch", "1")
            assertTrue(DesktopManagedConfig.read(file).allowEscapeHatch)
        } finally {
            // The property is cleared so it cannot leak into other tests in the same JVM.
            System.clearProperty("pelvenor.kiosk.allowEscapeHatch")
        }
        file.writeText("{not json")
        // JSON that does not parse falls back entirely to the defaults.
        assertEquals(DesktopManagedConfig("", true), DesktopManagedConfig.read(file))
    }
}
