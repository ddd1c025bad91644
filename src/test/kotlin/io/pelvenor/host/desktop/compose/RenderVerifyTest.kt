package io.pelvenor.host.desktop.compose

import dev.datlag.kcef.KCEF
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs on the engine stand-in of stubs/engine, with small handlers in place of the real bridge. */
class RenderVerifyTest {
    private val starts = mutableListOf<String>()

    private fun bridge(blocks: Boolean) = { origin: String ->
        RenderVerifyBridgeHandlers(
            { CefMessageRouter.create(CefMessageRouter.CefMessageRouterConfig("q", "qc")) },
            {
                object : CefLoadHandlerAdapter() {
                    override fun onLoadStart(b: CefBrowser?, f: CefFrame?, t: CefRequest.TransitionType?) {
                        starts += "$origin ${f?.url}"
                    }
                }
            },
            {
                object : CefRequestHandlerAdapter() {
                    override fun onBeforeBrowse(b: CefBrowser?, f: CefFrame?, r: CefRequest?, g: Boolean, i: Boolean) =
                        blocks
                }
            },
        )
    }

    private val kcefInit: suspend ((KcefInitState) -> Unit) -> Unit = { onState ->
        onState(KcefInitState.Initializing)
        KCEF.init({})
        onState(KcefInitState.Ready)
    }

    @Test
    fun `page loads with the bridge's handlers on it, and a blocked page or failed engine fails`() {
        assertEquals(0, renderVerifyStatus(bridge(blocks = false), kcefInit, KCEF::disposeBlocking, { null }))
        assertEquals(1, starts.size)
        assertTrue(starts[0].matches(Regex("(http://127\\.0\\.0\\.1:\\d+) \\1/")), starts[0])

        assertEquals(1, renderVerifyStatus(bridge(blocks = true), kcefInit, KCEF::disposeBlocking, { null }))
        val failed: suspend ((KcefInitState) -> Unit) -> Unit = { it(KcefInitState.Failed("no bundle")) }
        assertEquals(1, renderVerifyStatus(bridge(blocks = false), failed, {}, { null }))
        assertEquals(1, starts.size)
    }
}
