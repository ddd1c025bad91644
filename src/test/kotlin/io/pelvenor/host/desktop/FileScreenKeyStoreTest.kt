/*
 * Round-trips a ScreenKey through FileScreenKeyStore, whose file sits in a subfolder that does not
 * exist yet, and checks that a missing file, a non-numeric field, missing fields or a few raw
 * bytes each load as null.
 */
package io.pelvenor.host.desktop

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class FileScreenKeyStoreTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `key round-trips and a missing or garbled file loads as null`() {
        val file = File(dir, "sub/kiosk-screen.properties")
        val store = FileScreenKeyStore(file)
        assertNull(store.load())
        val key = ScreenKey(":0.1", 1920, 0, 1280, 1024)
        store.save(key)
        // A second store on the same file shows the key was read back from disk, not kept in
        // memory.
        assertEquals(key, FileScreenKeyStore(file).load())

        file.writeText("id=:0.1\nx=1920\ny=zero\nwidth=1280\nheight=1024\n")
        assertNull(store.load())
        file.writeText("id=:0.1\nx=1920\n")
        assertNull(store.load())
        file.writeBytes(byteArrayOf(0x5c, 0x75, 0x31))
        assertNull(store.load())
    }
}
