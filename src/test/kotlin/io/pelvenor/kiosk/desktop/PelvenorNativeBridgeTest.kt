/*
 * Drives PelvenorNativeBridge end to end through the CEF client that kcefInit provides. open
 * starts the engine, registers the bridge's router, load and request handlers, and creates a
 * browser whose uiComponent is a StandInPage. That page records injected scripts and answers
 * queries. A request reads method:arg:arg, and the answer is either the success text or "failed
 * code: message". The printer binding is kept in printerPrefsFile, which is deleted before each
 * test so no binding carries over.
 */
package io.pelvenor.kiosk.desktop

import dev.datlag.kcef.KCEF
import io.pelvenor.host.desktop.cloudBackendConfig
import io.pelvenor.host.desktop.compose.KcefInitState
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.cef.browser.CefBrowser
import org.cef.browser.CefRendering
import org.cef.browser.StandInPage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Drives the bridge through the engine stand-in's page, joined as KioskBrowserScreen joins it. */
class PelvenorNativeBridgeTest {
    private val origin = "https://kiosk.sample.example"

    @BeforeEach
    fun clearBinding() {
        printerPrefsFile.delete()
    }

    /**
     * The handlers are added before createBrowser so the very first navigation already goes
     * through them.
     */
    private fun open(bridge: PelvenorNativeBridge, url: String = "$origin/"): CefBrowser {
        var state: KcefInitState = KcefInitState.Initializing
        // kcefInit reports its state through the callback, and anything other than Ready means the
        // engine did not start.
        runBlocking { kcefInit { state = it } }
        assertEquals(KcefInitState.Ready, state)
        val client = KCEF.newClientOrNullBlocking()!!
        client.addMessageRouter(bridge.createMessageRouter())
        client.addLoadHandler(bridge.createLoadHandler())
        client.addRequestHandler(bridge.createRequestHandler())
        return client.createBrowser(url, CefRendering.DEFAULT, false)
    }

    /**
     * Sends one query and returns the newest answer, so the answer must already be recorded when
     * query returns.
     */
    private fun CefBrowser.ask(request: String): String {
        val page = uiComponent as StandInPage
        page.query(request)
        return page.answers.last()
    }

    private fun CefBrowser.scripts() = (uiComponent as StandInPage).scripts

    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Base64 of the UTF-8 text, the payload form tcpPrint takes.
     */
    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

    @Test
    fun `page binds a network printer, prints to it, and the binding survives a restart`() {
        val listener = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        var received = ""
        // The reader accepts one connection and reads until the printer closes it.
        val reader = thread { listener.accept().use { received = it.getInputStream().readBytes().decodeToString() } }
        val browser = open(PelvenorNativeBridge(cloudBackendConfig("https://api.sample.example"), origin))
        // After the load there is exactly one script, the install snippet that defines
        // window.PelvenorNative.
        assertTrue(browser.scripts().single().contains("window.PelvenorNative"))

        // With no printer bound yet, tcpPrint answers no-printer instead of queueing.
        assertEquals("no-printer", browser.ask("tcpPrint:j0:${b64("x")}"))
        val candidate = """{"kind":"tcp","id":"127.0.0.1:${listener.localPort}","label":"Front desk"}"""
        assertEquals("ok", browser.ask("persistPrinter:$candidate"))
        // queued means the job was accepted; the outcome arrives later as a pelvenor:print-result
        // script.
        assertEquals("queued", browser.ask("tcpPrint:j1:${b64("hello printer")}"))
        reader.join(10_000)
        assertEquals("hello printer", received)
        waitFor("the print result") { browser.scripts().any { "pelvenor:print-result" in it && "\"j1\"" in it && "true" in it } }

        // A new bridge reads the label from printerPrefsFile, which is how a binding outlives a
        // restart.
        assertEquals("Front desk", PelvenorNativeBridge(cloudBackendConfig("https://api.sample.example"), origin).printerLabel)
        assertEquals("ok", browser.ask("clearPrinter"))
        assertFalse(printerPrefsFile.exists())
        // An unknown method fails with code -1 and the message unknown-method.
        assertEquals("failed -1: unknown-method", browser.ask("printEverything"))
        listener.close()
    }

    @Test
    fun `print jobs are refused while busy, without a printer or with a bad payload`() {
        // The single-thread executor stays blocked on gate, so any job the bridge launches waits
        // and the bridge stays busy until gate opens.
        val gate = CountDownLatch(1)
        val executor = Executors.newSingleThreadExecutor().apply { submit { gate.await() } }
        val bridge = PelvenorNativeBridge(
            cloudBackendConfig("https://api.sample.example"), origin, CoroutineScope(executor.asCoroutineDispatcher()),
        )
        val browser = open(bridge)
        // Each rejected candidate gets the answer for its own failed part, and malformed JSON gets
        // invalid-json.
        assertEquals("invalid-kind", browser.ask("""persistPrinter:{"kind":"fax","id":"1","label":"x"}"""))
        assertEquals("invalid-host", browser.ask("""persistPrinter:{"kind":"tcp","id":"bad host:9100","label":"x"}"""))
        assertEquals("invalid-port", browser.ask("""persistPrinter:{"kind":"tcp","id":"127.0.0.1:0","label":"x"}"""))
        assertEquals("invalid-json", browser.ask("persistPrinter:{"))
        // This port was just released, so the job bound to it will end in connect-failed.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals("ok", browser.ask("""persistPrinter:{"kind":"tcp","id":"127.0.0.1:$closedPort","label":"x"}"""))

        // Text that is not base64 and a request with no job-id separator both answer
        // invalid-payload.
        assertEquals("invalid-payload", browser.ask("tcpPrint:j1:not base64!"))
        assertEquals("invalid-payload", browser.ask("tcpPrint:no-separator"))
        // 1 400 004 base64 characters decode to 1 050 003 bytes, which is over the 1 048 576-byte
        // limit.
        assertEquals("payload-too-large", browser.ask("tcpPrint:j2:" + "A".repeat(1_400_004)))
        // The rejected jobs released the single-job guard; the next one is held by the gate.
        assertEquals("queued", browser.ask("tcpPrint:j3:${b64("a")}"))
        // While j3 waits behind the gate, a second job is refused with busy.
        assertEquals("busy", browser.ask("tcpPrint:j4:${b64("b")}"))
        gate.countDown()
        // Opening the gate lets j3 run, and its failed connect is reported through a print-result
        // script.
        waitFor("the failed print result") { browser.scripts().any { "pelvenor:print-result" in it && "connect-failed" in it } }
        // Once j3 has finished, the guard is released and a new job is accepted again.
        assertEquals("queued", browser.ask("tcpPrint:j5:${b64("c")}"))
        executor.shutdown()
    }

    @Test
    fun `only the kiosk origin reaches the bridge, which opens the menu and the printer setup`() {
        val bridge = PelvenorNativeBridge(cloudBackendConfig("https://api.sample.example"), origin)
        val foreign = open(bridge, "https://elsewhere.example/")
        assertTrue(foreign.scripts().isEmpty(), "a foreign navigation is cancelled before it loads")
        // Queries from a foreign origin fail with code -1 and the message forbidden.
        assertEquals("failed -1: forbidden", foreign.ask("clearPrinter"))

        val browser = open(bridge)
        // openPrinterSetup returns false until attachBrowser gives the bridge a browser it can
        // script.
        assertFalse(bridge.openPrinterSetup(), "no browser attached yet")
        bridge.attachBrowser(browser)
        assertTrue(bridge.openPrinterSetup())
        assertTrue(browser.scripts().last().contains("pelvenor:open-printer-setup"))

        runBlocking {
            // UNDISPATCHED subscribes to managerMenuRequests before the query is sent, so the
            // emission cannot happen before anyone listens.
            val request = async(Dispatchers.Default, start = CoroutineStart.UNDISPATCHED) { bridge.managerMenuRequests.first() }
            assertEquals("ok", browser.ask("requestManagerMenu"))
            withTimeout(5_000) { request.await() }
        }
    }
}
