/*
 * Runs OutageProbe against a local HTTP server and watches its state flow. While /health gets any
 * answer, even a 503, outageDetectedSince stays null. Once the server stops, it is set and keeps
 * its first timestamp. When a server comes back on the same port, it clears. The hits counter lets
 * the test wait until the probe has really polled before it asserts anything.
 */
package io.pelvenor.host.desktop

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class OutageProbeTest {
    private val hits = AtomicInteger()

    /** Answers 503: any HTTP response counts as the origin answering. */
    private fun serve(port: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/health") { it.sendResponseHeaders(503, -1); it.close(); hits.incrementAndGet() }
        start()
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    @Test
    fun `outage is set while the origin is silent and cleared when it answers again`() {
        // Port 0 picks a free port, which is kept so the restarted server listens where the probe
        // already points.
        var server = serve(0)
        val port = server.address.port
        val scope = CoroutineScope(Dispatchers.IO)
        try {
            val probe = OutageProbe("http://127.0.0.1:$port", scope, interval = 50.milliseconds)
            waitFor("two probes") { hits.get() >= 2 }
            assertNull(probe.state.value.outageDetectedSince)

            server.stop(0)
            waitFor("outage") { probe.state.value.outageDetectedSince != null }
            val since = probe.state.value.outageDetectedSince
            // 200 ms covers about four 50 ms intervals, so the later failed probes must not move
            // the recorded start.
            Thread.sleep(200)
            check(probe.state.value.outageDetectedSince == since) { "outage start moved" }

            server = serve(port)
            waitFor("recovery") { probe.state.value.outageDetectedSince == null }
        } finally {
            scope.cancel()
            server.stop(0)
        }
    }
}
