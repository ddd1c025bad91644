/*
 * Runs a self-test of the embedded browser. It serves a tiny HTML page from a loopback HTTP server
 * on a free port, starts the engine, and opens a windowless browser on that page. The bridge's
 * router, load handler and request handler are attached, with the load and request handlers
 * wrapped in recording handlers. These wrappers call the bridge first and then note what they saw
 * in a shared VerifyRecord, whose outcome deferred holds the verdict. renderVerifyStatus turns
 * that verdict, a timeout or an exception into one printed line and an exit status. It always
 * tears down the init scope, the engine and the server afterwards.
 */
package io.pelvenor.host.desktop.compose

import com.sun.net.httpserver.HttpServer
import dev.datlag.kcef.KCEF
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import kotlin.system.exitProcess
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.cef.CefClient
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.browser.CefRendering
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest

/** Makers of the native bridge's handlers, handed in so the verify mode uses the real bridge. */
class RenderVerifyBridgeHandlers(
    val createMessageRouter: () -> CefMessageRouter,
    val createLoadHandler: () -> CefLoadHandlerAdapter,
    val createRequestHandler: () -> CefRequestHandlerAdapter,
)

/**
 * The `--verify` mode: checks that the browser engine comes up and loads a page with the native
 * bridge's handlers on it, prints one result line and exits with 0 on success, non-zero otherwise.
 * No kiosk window opens. The engine is brought up with [jcefInit], which already falls back to
 * KCEF off the JetBrains Runtime, so [kcefInit] is not called separately.
 */
@Suppress("UNUSED_PARAMETER")
fun runRenderVerify(
    bridgeFactory: (allowedOrigin: String) -> RenderVerifyBridgeHandlers,
    jcefInit: suspend ((KcefInitState) -> Unit) -> Unit,
    kcefInit: suspend ((KcefInitState) -> Unit) -> Unit,
    cefDispose: () -> Unit,
    newJbrCefClientOrNull: () -> CefClient?,
) {
    /**
     * exitProcess does not return, so the JVM ends with the status computed here.
     */
    exitProcess(renderVerifyStatus(bridgeFactory, jcefInit, cefDispose, newJbrCefClientOrNull))
}

/** Runs the verify mode, prints its one result line and returns the exit status. */
internal fun renderVerifyStatus(
    bridgeFactory: (allowedOrigin: String) -> RenderVerifyBridgeHandlers,
    jcefInit: suspend ((KcefInitState) -> Unit) -> Unit,
    cefDispose: () -> Unit,
    newJbrCefClientOrNull: () -> CefClient?,
    initTimeout: Duration = 5.minutes,
    loadTimeout: Duration = 20.seconds,
): Int {
    // Port 0 lets the OS choose a free port, which is read back below. Binding the loopback
    // address keeps the page reachable only from this machine, and a backlog of 0 means the system
    // default.
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    // Every path gets the same page, with status 200 and the exact body length.
    server.createContext("/") { exchange ->
        val body = "<!doctype html><title>render-verify</title><p>render-verify</p>".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
    server.start()
    val origin = "http://127.0.0.1:${server.address.port}"
    // The init function may never return, so it runs outside runBlocking and is cancelled at the
    // end instead of awaited.
    val initScope = CoroutineScope(SupervisorJob() + Dispatchers.Swing)
    // Null on success, otherwise a reason. An exception thrown by verify becomes its simple class
    // name and message.
    val failure = try {
        runBlocking { verify(origin, bridgeFactory, jcefInit, newJbrCefClientOrNull, initScope, initTimeout, loadTimeout) }
    } catch (e: Exception) {
        "${e.javaClass.simpleName}: ${e.message}"
    } finally {
        // Stops an init that is still running on the Swing dispatcher.
        initScope.cancel()
        // Disposing the engine closes the verify browser and its client with it.
        runCatching { cefDispose() }
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0)
    }
    println(if (failure == null) "render-verify: ok origin=$origin" else "render-verify: failed: $failure")
    // Exit status is 0 only when verify returned null.
    return if (failure == null) 0 else 1
}

/** Returns null when the page loaded with the bridge's handlers on it, else why not. */
private suspend fun verify(
    origin: String,
    bridgeFactory: (allowedOrigin: String) -> RenderVerifyBridgeHandlers,
    jcefInit: suspend ((KcefInitState) -> Unit) -> Unit,
    newJbrCefClientOrNull: () -> CefClient?,
    initScope: CoroutineScope,
    initTimeout: Duration,
    loadTimeout: Duration,
): String? {
    // Holds the first non-Initializing state the init reports, or the fallback state below.
    // complete is ignored after the first call, so later states never overwrite it.
    val engine = CompletableDeferred<KcefInitState>()
    initScope.launch {
        // A throwing init would otherwise only surface once initTimeout ran out.
        val thrown = runCatching {
            // Initializing is only progress, so it is skipped. Ready or Failed ends the wait.
            jcefInit { state -> if (state !is KcefInitState.Initializing) engine.complete(state) }
        }.exceptionOrNull()
        // Runs after jcefInit returns or throws. If Ready or Failed already completed the
        // deferred, this does nothing.
        engine.complete(KcefInitState.Failed(thrown?.toString() ?: "engine init returned without becoming ready"))
    }
    // A null result means no state arrived within initTimeout.
    when (val state = withTimeoutOrNull(initTimeout) { engine.await() }) {
        null -> return "engine not ready within $initTimeout"
        is KcefInitState.Failed -> return "engine init failed: ${state.message}"
        else -> Unit
    }

    // The bridge is told to allow exactly the test page's origin, so its request handler should
    // let the page through.
    val bridge = bridgeFactory(origin)
    val record = VerifyRecord(origin)
    val router = bridge.createMessageRouter()
    // The wrappers hold the bridge's own handlers, so the bridge still does its work and the
    // record only watches.
    val loadHandler = RecordingLoadHandler(bridge.createLoadHandler(), record)
    val requestHandler = RecordingRequestHandler(bridge.createRequestHandler(), record)
    val url = "$origin/"
    // Created on the event thread, as the kiosk window does.
    withContext(Dispatchers.Swing) {
        // The JetBrains Runtime client is tried first. KCEF's client is used only when that
        // returns null.
        val jbrClient = newJbrCefClientOrNull()
        if (jbrClient != null) {
            jbrClient.addMessageRouter(router)
            jbrClient.addLoadHandler(loadHandler)
            jbrClient.addRequestHandler(requestHandler)
            jbrClient.createBrowser(url, CefRendering.DEFAULT, false)
        } else {
            KCEF.newClientOrNullBlocking()?.run {
                addMessageRouter(router)
                addLoadHandler(loadHandler)
                addRequestHandler(requestHandler)
                createBrowser(url, CefRendering.DEFAULT, false)
            }
        }?.also {
            // Without a window to be shown in, the browser is only created when asked to.
            it.createImmediately()
        }
    } ?: return "no browser client available"
    // The block yields true once the outcome is complete, so null means the timeout ran out. The
    // summary then shows which handler steps were seen.
    return if (withTimeoutOrNull(loadTimeout) { record.outcome.await(); true } == null) {
        "page not loaded within $loadTimeout (${record.summary()})"
    } else {
        // The outcome is already complete here, so this returns its value at once: null for
        // success, or the reason.
        record.outcome.await()
    }
}

/** What the wrapped handlers saw of the page's main frame. */
private class VerifyRecord(val origin: String) {
    /** Completed with null once the page loaded as it should, or with why it did not. */
    val outcome = CompletableDeferred<String?>()

    /**
     * Written by the request handler and read by the load handler, possibly on different threads.
     */
    @Volatile var requestAllowed = false

    @Volatile var loadStarted = false

    /**
     * True only for the main frame whose URL has the test origin. A malformed URL makes URI throw,
     * which counts as false.
     */
    fun isPageMainFrame(frame: CefFrame?, url: String?): Boolean =
        frame?.isMain == true && url != null && runCatching { originOf(url) == origin }.getOrDefault(false)

    fun summary(): String = "requestAllowed=$requestAllowed loadStarted=$loadStarted"

    private fun originOf(url: String): String {
        val uri = URI(url)
        return "${uri.scheme}://${uri.host}" + if (uri.port >= 0) ":${uri.port}" else ""
    }
}

/** Delegates to the bridge's load handler and records the page's main-frame load. */
private class RecordingLoadHandler(
    private val bridge: CefLoadHandlerAdapter,
    private val record: VerifyRecord,
) : CefLoadHandlerAdapter() {
    /**
     * Pure pass-through; no loading state is recorded.
     */
    override fun onLoadingStateChange(browser: CefBrowser?, isLoading: Boolean, canGoBack: Boolean, canGoForward: Boolean) =
        bridge.onLoadingStateChange(browser, isLoading, canGoBack, canGoForward)

    override fun onLoadStart(browser: CefBrowser?, frame: CefFrame?, transitionType: CefRequest.TransitionType?) {
        bridge.onLoadStart(browser, frame, transitionType)
        // If the frame has no URL yet, the browser's URL decides whether this is the test page.
        if (record.isPageMainFrame(frame, frame?.url ?: browser?.url)) record.loadStarted = true
    }

    override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
        bridge.onLoadEnd(browser, frame, httpStatusCode)
        if (!record.isPageMainFrame(frame, frame?.url ?: browser?.url)) return
        // The checks run in order and the first failing one is the reason. If the request handler
        // already completed the outcome with a block, this call has no effect.
        record.outcome.complete(
            when {
                !record.requestAllowed -> "page loaded without the bridge's request handler allowing it"
                !record.loadStarted -> "page loaded without the bridge's load handler seeing it start"
                httpStatusCode != 200 -> "page answered HTTP $httpStatusCode"
                else -> null
            },
        )
    }

    override fun onLoadError(
        browser: CefBrowser?,
        frame: CefFrame?,
        errorCode: CefLoadHandler.ErrorCode?,
        errorText: String?,
        failedUrl: String?,
    ) {
        bridge.onLoadError(browser, frame, errorCode, errorText, failedUrl)
        // A main-frame load error ends the wait with the error code and text.
        if (record.isPageMainFrame(frame, failedUrl)) record.outcome.complete("load error $errorCode $errorText")
    }
}

/**
 * Delegates to the bridge's request handler and records whether it let the page through. Only
 * navigation is wrapped: it is the one decision the bridge's request handler makes.
 */
private class RecordingRequestHandler(
    private val bridge: CefRequestHandlerAdapter,
    private val record: VerifyRecord,
) : CefRequestHandlerAdapter() {
    override fun onBeforeBrowse(
        browser: CefBrowser?,
        frame: CefFrame?,
        request: CefRequest?,
        userGesture: Boolean,
        isRedirect: Boolean,
    ): Boolean {
        // A true return cancels the navigation. The bridge's answer is returned unchanged, so
        // recording never alters what happens.
        val cancel = bridge.onBeforeBrowse(browser, frame, request, userGesture, isRedirect)
        if (record.isPageMainFrame(frame, request?.url)) {
            // Records the latest main-frame decision. A block also completes the outcome, so the
            // wait ends without a load.
            record.requestAllowed = !cancel
            if (cancel) record.outcome.complete("the bridge blocked the page ${request?.url}")
        }
        return cancel
    }
}
