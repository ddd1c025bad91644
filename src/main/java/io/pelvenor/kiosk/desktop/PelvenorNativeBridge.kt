package io.pelvenor.kiosk.desktop

import io.pelvenor.host.BackendConfig
import io.pelvenor.host.desktop.CandidateCheckResult
import io.pelvenor.host.desktop.DesktopMdnsPrinterDiscovery
import io.pelvenor.host.desktop.DesktopTcpPrinter
import io.pelvenor.host.desktop.DesktopUsbPrinter
import io.pelvenor.host.desktop.DesktopUsbPrinterDiscovery
import io.pelvenor.host.desktop.DiscoveredCandidate
import io.pelvenor.host.desktop.PayloadCheckResult
import io.pelvenor.host.desktop.buildBackendChangedDispatch
import io.pelvenor.host.desktop.buildDiscoveredDispatch
import io.pelvenor.host.desktop.buildInstallSnippet
import io.pelvenor.host.desktop.buildOpenPrinterSetupDispatch
import io.pelvenor.host.desktop.buildPrintResultDispatch
import io.pelvenor.host.desktop.buildPrinterSnapshotUpdate
import io.pelvenor.host.desktop.ensureAppDir
import io.pelvenor.host.desktop.isForeignOriginNavigation
import io.pelvenor.host.desktop.validateCandidate
import io.pelvenor.host.desktop.validatePayload
import io.pelvenor.host.server.bridgeJson
import java.time.Instant
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.browser.CefMessageRouter
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.handler.CefMessageRouterHandler
import org.cef.handler.CefRequestHandlerAdapter
import org.cef.network.CefRequest
import org.slf4j.LoggerFactory

/**
 * Named by string because a top-level property has no enclosing class to pass.
 */
private val log = LoggerFactory.getLogger("io.pelvenor.kiosk.desktop.PelvenorNativeBridge")

private const val NO_PRINTER = "no-printer"

/**
 * Bridges JCEF page calls with native Kotlin I/O.
 *
 * Responsibilities:
 *  - Inject the bootstrap snippet into every allowed page load
 *  - Route __pelvenorNativeQuery JS messages to Kotlin handlers
 *  - Enforce the allowed-origin policy
 *  - Persist/load the bound printer candidate
 *  - Coordinate discovery snapshots + print results back into page scripts
 */
class PelvenorNativeBridge(
    private var currentConfig: BackendConfig,
    private val allowedOrigin: String,
    private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO),
) {
    private val tcpPrinter = DesktopTcpPrinter()

    // Single-in-flight guard — only one print job at a time
    private val busy = AtomicBoolean(false)
    private val usbPrinter = DesktopUsbPrinter()
    // Emits when the operator asks for the manager menu from the page.
    // No replay, one slot of extra buffer capacity.
    private val managerMenuRequestFlow = MutableSharedFlow<Unit>(
        replay = 0, extraBufferCapacity = 1,
    )
    val managerMenuRequests: SharedFlow<Unit> = managerMenuRequestFlow

    private var boundKind: String? = null
    private var boundId: String? = null
    private var boundLabel: String? = null
    private var boundVendorId: Short = 0
    private var boundProductId: Short = 0
    // mDNS printer discovery.
    private val mdnsDiscovery = DesktopMdnsPrinterDiscovery()

    // Browser ref needed for push-style callbacks. Set via attachBrowser;
    // @Volatile so other threads observe the latest value.
    @Volatile private var attachedBrowser: CefBrowser? = null
    // Cache of the latest USB probe results — replaced on every
    // startMdnsDiscovery. Stored so snapshot serialisation is cheap and
    // the picker sees a stable list during one discovery session.
    @Volatile private var cachedUsbCandidates: List<DiscoveredCandidate> = emptyList()

    init {
        loadPrinterPrefs()
    }

    // ── Bootstrap snippet injection ───────────────────────────────────────

    private fun buildSnippet(): String {
        val label = boundLabel ?: ""
        val candidateJson = if (boundKind != null && boundId != null && boundLabel != null)
            // Any missing field sends the JavaScript literal null instead of a partial candidate.
            bridgeJson.encodeToString(CandidateJson.serializer(), CandidateJson(boundKind!!, boundId!!, boundLabel!!))
        else "null"
        // Connection state is not tracked, so every snippet reports "unknown" stamped with the
        // current time.
        val statusJson = """{"status":"unknown","at":"${Instant.now()}"}"""

        return buildInstallSnippet(
            config = currentConfig,
            printerLabel = label,
            candidateJson = candidateJson,
            statusJson = statusJson,
        )
    }

    // ── Discovery snapshot (shared by start + change callback) ───────────

    /**
     * Builds the JSON payload of currently-discovered candidates (mDNS +
     * cached USB probe). Both `startMdnsDiscovery` and the discovery
     * change callback use this.
     */
    private fun buildDiscoveredJson(): String {
        val mdns = mdnsDiscovery.snapshot()
        // mDNS entries come first, then the cached USB entries; nothing removes duplicates across
        // the two lists.
        val combined = mdns + cachedUsbCandidates
        return bridgeJson.encodeToString(
            ListSerializer(DiscoveredCandidate.serializer()),
            combined,
        )
    }

    /**
     * Refreshes the USB candidate cache by probing on the calling thread.
     */
    private fun refreshUsbCache() {
        cachedUsbCandidates = DesktopUsbPrinterDiscovery.usbPrinters()
    }

    // ── Security helpers ──────────────────────────────────────────────────

    private fun isAllowedFrame(browser: CefBrowser?, frame: CefFrame?): Boolean {
        if (frame == null) return false
        // Only the main frame may reach the bridge; subframes are rejected even when same-origin.
        if (!frame.isMain) return false
        val frameUrl = frame.url
        // A blank frame URL falls back to the browser URL; if both are missing the frame is
        // treated as not allowed.
        val urlToCheck = (if (frameUrl.isNullOrBlank()) browser?.url else frameUrl) ?: return false
        return !isForeignOriginNavigation(urlToCheck, allowedOrigin)
    }

    // ── CEF handler adapters ──────────────────────────────────────────────

    fun createLoadHandler(): CefLoadHandlerAdapter =
        object : CefLoadHandlerAdapter() {
            override fun onLoadStart(cefBrowser: CefBrowser?, frame: CefFrame?, transitionType: CefRequest.TransitionType?) {
                if (!isAllowedFrame(cefBrowser, frame)) return
                // Rebuilt on every allowed load so the page always sees the current config and
                // binding.
                cefBrowser?.executeJavaScript(buildSnippet(), cefBrowser.url, 0)
            }
        }

    fun createRequestHandler(): CefRequestHandlerAdapter =
        object : CefRequestHandlerAdapter() {
            override fun onBeforeBrowse(
                browser: CefBrowser?,
                frame: CefFrame?,
                request: CefRequest?,
                userGesture: Boolean,
                isRedirect: Boolean,
            ): Boolean {
                if (frame == null || !frame.isMain) return false
                val url = request?.url ?: return false
                // Returning true cancels the navigation, so only main-frame loads leaving the
                // allowed origin are blocked; subframe navigations and requests without a URL
                // always pass.
                return isForeignOriginNavigation(url, allowedOrigin)
            }
        }

    // ── Query router ──────────────────────────────────────────────────────

    fun createMessageRouter(): CefMessageRouter {
        val config = CefMessageRouter.CefMessageRouterConfig("__pelvenorNativeQuery", "__pelvenorNativeQueryCancel")
        val router = CefMessageRouter.create(config)
        router.addHandler(object : CefMessageRouterHandler {
            // Every query lands in the single handleQuery, so one native
            // reference is kept regardless of the identifier.
            private val nativeRef = AtomicLong(0L)

            override fun setNativeRef(identifer: String, nativeRef: Long) {
                this.nativeRef.set(nativeRef)
            }

            override fun getNativeRef(identifer: String): Long {
                return nativeRef.get()
            }

            override fun onQuery(
                browser: CefBrowser?,
                frame: CefFrame?,
                queryId: Long,
                request: String,
                persistent: Boolean,
                callback: CefQueryCallback?,
            ): Boolean {
                if (!isAllowedFrame(browser, frame)) {
                    callback?.failure(-1, "forbidden")
                    // Returning true marks the query as handled, so it is not offered to any later
                    // router handler even when refused.
                    return true
                }
                handleQuery(browser, request, callback)
                return true
            }
            // Every branch of handleQuery answers its callback before returning, so no query is
            // left pending to cancel.
            override fun onQueryCanceled(browser: CefBrowser?, frame: CefFrame?, queryId: Long) {}
        }, /* first = */ false)
        return router
    }

    private fun handleQuery(browser: CefBrowser?, request: String, callback: CefQueryCallback?) {
        when {
            request.startsWith("persistPrinter:") -> {
                val json = request.removePrefix("persistPrinter:")
                val result = tryPersistBind(json)
                // Push a printer snapshot update on success so the page
                // sees the new binding.
                if (result == "ok" && browser != null) {
                    // Same payload shape as buildSnippet, sent as an update because the page is
                    // already running.
                    val label = boundLabel ?: ""
                    val candidateJson = if (boundKind != null && boundId != null && boundLabel != null) {
                        bridgeJson.encodeToString(
                            CandidateJson.serializer(),
                            CandidateJson(boundKind!!, boundId!!, boundLabel!!),
                        )
                    } else "null"
                    val statusJson = """{"status":"unknown","at":"${Instant.now()}"}"""
                    browser.executeJavaScript(
                        buildPrinterSnapshotUpdate(label, candidateJson, statusJson),
                        browser.url, 0,
                    )
                }
                callback?.success(result)
            }
            // savePrinterPrefs deletes the prefs file once all three fields are null.
            request == "clearPrinter" -> {
                boundKind = null
                boundId = null
                boundLabel = null
                boundVendorId = 0
                boundProductId = 0
                savePrinterPrefs()
                callback?.success("ok")
            }
            request == "requestManagerMenu" -> {
                // Surface the request to subscribers of managerMenuRequests.
                managerMenuRequestFlow.tryEmit(Unit)
                callback?.success("ok")
            }
            request.startsWith("tcpPrint:") -> {
                val rest = request.removePrefix("tcpPrint:")
                // Format is "tcpPrint:<jobId>:<base64>"; the first colon ends the job ID, so a job
                // ID cannot contain one, and a missing separator is answered as "invalid-payload".
                val sep = rest.indexOf(':')
                if (sep < 0) { callback?.success("invalid-payload"); return }
                val jobId = rest.substring(0, sep)
                val b64 = rest.substring(sep + 1)
                // The success path dispatches the print result from inside
                // the IO coroutine via the captured `browser` reference.
                // Synchronous reject paths (busy / no-printer / invalid-payload)
                // only signal via the query return value.
                callback?.success(enqueuePrint(browser, jobId, b64))
            }
            request == "startMdnsDiscovery" -> {
                startDiscovery(browser)
                callback?.success("ok")
            }
            request == "stopMdnsDiscovery" -> {
                mdnsDiscovery.stop()
                // Only mDNS browsing stops; the USB cache keeps its last probe.
                callback?.success("ok")
            }
            else -> callback?.failure(-1, "unknown-method")
        }
    }

    /**
     * Starts both discovery surfaces:
     *   - mDNS service browsing (`mdnsDiscovery`) — changes are pushed to
     *     the page, and the current snapshot is sent right away.
     *   - USB probe (`cachedUsbCandidates`) — refreshed here on the
     *     calling thread.
     */
    private fun startDiscovery(browser: CefBrowser?) {
        // Set before start() so changes raised right away are not missed; each call replaces the
        // callback, so pushes go to the browser of the latest start request.
        mdnsDiscovery.onChanged = {
            if (browser != null) {
                browser.executeJavaScript(
                    buildDiscoveredDispatch(buildDiscoveredJson()),
                    browser.url, 0,
                )
            }
        }
        mdnsDiscovery.start()
        // USB probe + initial dispatch run on the calling thread.
        try { refreshUsbCache() } catch (t: Throwable) {
            log.warn("USB cache refresh failed ({}): {}", t::class.simpleName, t.message, t)
        }
        if (browser != null) {
            browser.executeJavaScript(
                buildDiscoveredDispatch(buildDiscoveredJson()),
                browser.url, 0,
            )
        }
    }

    // ── Printer binding ───────────────────────────────────────────────────

    private fun tryPersistBind(json: String): String {
        val candidate = try {
            bridgeJson.decodeFromString(CandidateJson.serializer(), json)
        } catch (e: Exception) {
            log.warn("persistPrinter: invalid JSON: ${e.message}")
            return "invalid-json"
        }

        return when (val result = validateCandidate(candidate.kind, candidate.id, candidate.label)) {
            is CandidateCheckResult.Ok -> {
                boundKind  = result.kind
                boundId    = result.id
                // Stored values come from the validation result, and the label is cut to at most
                // 128 characters.
                boundLabel = result.label.take(128)
                // Stamp the VID/PID for usb kinds from the most recent
                // discovery probe so we don't re-enumerate on every
                // print. Probe inline if the candidate isn't cached.
                if (result.kind == "usb") {
                    val cached = cachedUsbCandidates.firstOrNull { it.id == result.id }
                    // Without a match in either list the IDs stay 0.
                    val ref = cached ?: DesktopUsbPrinterDiscovery
                        .usbPrinters().firstOrNull { it.id == result.id }
                    boundVendorId = ref?.vendorId ?: 0
                    boundProductId = ref?.productId ?: 0
                } else {
                    boundVendorId = 0
                    boundProductId = 0
                }
                savePrinterPrefs()
                "ok"
            }
            CandidateCheckResult.InvalidKind -> "invalid-kind"
            CandidateCheckResult.InvalidId -> "invalid-id"
            CandidateCheckResult.InvalidHost -> "invalid-host"
            CandidateCheckResult.InvalidPort -> "invalid-port"
        }
    }

    // ── Print ─────────────────────────────────────────────────────────────

    /**
     * Synchronous reject paths return a status string the page observes
     * through the bridge function's return value. The success path returns
     * "queued", then the IO coroutine dispatches the print result to the
     * page.
     */
    private fun enqueuePrint(
        browser: CefBrowser?,
        jobId: String,
        b64: String,
    ): String {
        val kind = boundKind ?: return NO_PRINTER
        val id   = boundId   ?: return NO_PRINTER
        val label = boundLabel ?: ""
        // Bindings read from the prefs file are only checked here, so a stored value that no
        // longer validates is reported as "no-printer" rather than printed.
        if (validateCandidate(kind, id, label) !is CandidateCheckResult.Ok) return NO_PRINTER

        // Taken only after the binding checks pass, so a "no-printer" reply never holds the guard;
        // every later exit must reset it, including the two early returns inside the coroutine and
        // the normal path after the write.
        if (!busy.compareAndSet(false, true)) return "busy"

        // The payload is checked only after the guard is taken, so a size or encoding reject must
        // release it before returning.
        when (val check = validatePayload(b64)) {
            is PayloadCheckResult.TooLarge -> {
                busy.set(false)
                return "payload-too-large"
            }
            is PayloadCheckResult.Invalid -> {
                busy.set(false)
                return "invalid-payload"
            }
            is PayloadCheckResult.Ok -> {
                val bytes = check.decodedBytes
                // Snapshot VID/PID before launching the write.
                val vidForWrite = boundVendorId
                val pidForWrite = boundProductId
                ioScope.launch {
                    val result = if (kind == "usb") {
                        usbPrinter.write(id, bytes, vidForWrite, pidForWrite)
                    } else {
                        val colonIndex = id.lastIndexOf(':')
                        if (colonIndex <= 0) {
                            busy.set(false)
                            val at = Instant.now().toString()
                            if (browser != null) {
                                browser.executeJavaScript(
                                    buildPrintResultDispatch(jobId, false, NO_PRINTER, at),
                                    browser.url, 0,
                                )
                            }
                            return@launch
                        }
                        val host = id.substring(0, colonIndex)
                        val port = id.substring(colonIndex + 1).toIntOrNull()
                        if (port == null) {
                            busy.set(false)
                            val at = Instant.now().toString()
                            if (browser != null) {
                                browser.executeJavaScript(
                                    buildPrintResultDispatch(jobId, false, NO_PRINTER, at),
                                    browser.url, 0,
                                )
                            }
                            return@launch
                        }
                        tcpPrinter.write(host, port, bytes)
                    }
                    busy.set(false)
                    val at = Instant.now().toString()
                    val event = buildPrintResultDispatch(jobId, result.ok, result.reason, at)
                    if (browser != null) {
                        browser.executeJavaScript(event, browser.url, 0)
                    }
                }
                return "queued"
            }
        }
    }

    // ── Config update ────────────────────────────────────────────────────

    fun updateConfig(config: BackendConfig, browser: CefBrowser?) {
        // Later snippets use the new config; the dispatch updates the page already loaded.
        currentConfig = config
        browser?.executeJavaScript(
            buildBackendChangedDispatch(config),
            browser.url, 0,
        )
    }

    // ── Toolbar API ──────────────────────────────────────────────────────
    // Surfaces printer state and the printer-setup action to native UI.

    val printerLabel: String get() = boundLabel ?: ""

    /** Cache the JCEF browser so native UI can dispatch into it. */
    fun attachBrowser(browser: CefBrowser?) { attachedBrowser = browser }

    /** Dispatch the open-printer-setup event to the attached browser.
     *  Returns `false` if no browser is attached. */
    fun openPrinterSetup(): Boolean {
        // Read once so a concurrent attachBrowser cannot change the target between the check and
        // the call.
        val browser = attachedBrowser ?: return false
        browser.executeJavaScript(buildOpenPrinterSetupDispatch(), browser.url, 0)
        return true
    }

    // ── Persistence ───────────────────────────────────────────────────────

    private fun loadPrinterPrefs() {
        // No file means no binding, which enqueuePrint reports as "no-printer".
        if (!printerPrefsFile.exists()) return
        try {
            val json = printerPrefsFile.readText()
            val candidate = bridgeJson.decodeFromString(CandidateJson.serializer(), json)
            // Only kind, ID and label are stored, so the USB IDs start at 0 after a restart until
            // the printer is bound again.
            boundKind  = candidate.kind
            boundId    = candidate.id
            boundLabel = candidate.label
        } catch (e: Throwable) {
            log.warn("Failed to load printer prefs: ${e.message}")
        }
    }

    private fun savePrinterPrefs() {
        try {
            ensureAppDir()
            // The file is written only for a complete binding; otherwise it is deleted so a
            // partial binding is never reloaded.
            if (boundKind != null && boundId != null && boundLabel != null) {
                printerPrefsFile.writeText(
                    bridgeJson.encodeToString(
                        CandidateJson.serializer(),
                        CandidateJson(boundKind!!, boundId!!, boundLabel!!),
                    )
                )
            } else {
                printerPrefsFile.delete()
            }
        } catch (e: Throwable) {
            log.warn("Failed to save printer prefs: ${e.message}")
        }
    }
}
