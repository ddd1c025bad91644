// Stand-in for dev.datlag.kcef.KCEFClient of KCEF (dev.datlag:kcef 2024.04.20.4); see stubs/engine.
package dev.datlag.kcef

import org.cef.CefClient
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefRendering
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefRequestHandler

/** KCEF's client over a [CefClient]: the same handlers, and browsers wrapped as [KCEFBrowser]. */
class KCEFClient(private val client: CefClient) {
    fun addMessageRouter(router: CefMessageRouter) {
        client.addMessageRouter(router)
    }

    fun addLoadHandler(handler: CefLoadHandler): KCEFClient = apply { client.addLoadHandler(handler) }

    fun addRequestHandler(handler: CefRequestHandler): KCEFClient = apply { client.addRequestHandler(handler) }

    fun createBrowser(
        url: String?,
        rendering: CefRendering = CefRendering.DEFAULT,
        isTransparent: Boolean = false,
    ): KCEFBrowser = KCEFBrowser(this, client.createBrowser(url, rendering, isTransparent))

    fun dispose() {
        client.dispose()
    }
}
