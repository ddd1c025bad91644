/*
 * Exercises the desktop printer writers against real endpoints. DesktopTcpPrinter must deliver a
 * whole job to a loopback listener and report a refused connect as a PrintResult.
 * DesktopUsbPrinter must return a failure with a reason, without throwing, when no device matches
 * the id.
 */
package io.pelvenor.host.desktop

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class PrintersTest {
    @Test
    fun `tcp printer delivers the bytes and reports a refused connect`() {
        // The position-based byte pattern makes any truncation or reordering fail the array
        // comparison.
        val job = ByteArray(200_000) { it.toByte() }
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            var received: ByteArray? = null
            // readBytes returns only at end of stream, so a matching array also shows that write
            // closed the socket.
            val reader = thread { server.accept().use { received = it.getInputStream().readBytes() } }
            assertEquals(PrintResult(true, null), DesktopTcpPrinter().write("127.0.0.1", server.localPort, job))
            reader.join(5_000)
            assertArrayEquals(job, received)
        }
        // The socket is closed right away, so nothing listens on its port and the connect is
        // refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertEquals(PrintResult(false, "connect-failed"), DesktopTcpPrinter().write("127.0.0.1", closedPort, job))
    }

    @Test
    fun `usb without a matching device fails without throwing`() {
        val result = DesktopUsbPrinter().write("9-9.9.9", byteArrayOf(1), 0, 0)
        assertFalse(result.ok)
        assertNotNull(result.reason)
    }
}
