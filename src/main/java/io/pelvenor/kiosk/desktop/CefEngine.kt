/*
 * Starts and tears down the Chromium engine the kiosk renders in. On macOS it first tries the
 * JetBrains Runtime's bundled JCEF, reached by reflection and cached in jbrApp. Otherwise, or when
 * that fails, it initialises KCEF on the IO dispatcher, with its bundle under the app folder. Each
 * start reports Ready or Failed through a callback. kcefStarted records whether KCEF came up, so
 * cefDispose releases only the engines that actually started.
 */
package io.pelvenor.kiosk.desktop

import dev.datlag.kcef.KCEF
import io.pelvenor.host.desktop.appDir
import io.pelvenor.host.desktop.compose.KcefInitState
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.cef.CefApp
import org.cef.CefClient
import org.cef.CefSettings
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.kiosk.desktop.CefEngine")

/** The JetBrains Runtime's built-in engine, once started. */
@Volatile private var jbrApp: CefApp? = null

/** True once [kcefInit] has brought KCEF up, so [cefDispose] knows which engine to release. */
@Volatile private var kcefStarted = false

/**
 * Starts the JetBrains Runtime's built-in JCEF. Its JCefAppConfig exists only in that runtime, so
 * it is reached by reflection and any other runtime gives null.
 */
private fun jbrCefAppOrNull(): CefApp? = jbrApp ?: runCatching {
    val configClass = Class.forName("com.jetbrains.cef.JCefAppConfig")
    val config = configClass.getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val args = configClass.getMethod("getAppArgs").invoke(config) as Array<String>
    val settings = configClass.getMethod("getCefSettings").invoke(config) as CefSettings
    // startup runs before getInstance, and both get the runtime's own args; a failure at any
    // reflective step or in startup falls into runCatching and yields null.
    CefApp.startup(args)
    CefApp.getInstance(args, settings)
}.onFailure { log.info("No JetBrains Runtime JCEF: {}", it.toString()) }.getOrNull()?.also { jbrApp = it }

/** A client of the JetBrains Runtime's JCEF on macOS; null elsewhere or when it can't be had. */
fun newJbrCefClientOrNull(): CefClient? = if (isMacOs()) jbrCefAppOrNull()?.createClient() else null

/** Brings the engine up: the JetBrains Runtime's own on macOS when it has one, else KCEF. */
suspend fun jcefInit(onState: (KcefInitState) -> Unit) {
    // When the runtime's JCEF is used, KCEF is never started, so kcefStarted stays false and
    // cefDispose leaves KCEF alone.
    if (isMacOs() && jbrCefAppOrNull() != null) {
        onState(KcefInitState.Ready)
        return
    }
    kcefInit(onState)
}

/**
 * Initialises KCEF with its Chromium bundle under [appDir], reporting Ready, or Failed with the
 * reason when the bundle can't be had or init fails.
 */
suspend fun kcefInit(onState: (KcefInitState) -> Unit) {
    // KCEF can report problems through its callbacks as well as by throwing; either way the
    // message ends up here, and the last one written is the one reported.
    var failure: String? = null
    try {
        withContext(Dispatchers.IO) {
            KCEF.init(
                builder = { installDir(File(appDir, "kcef-bundle")) },
                onError = { failure = it?.message ?: "Browser engine failed to start" },
                onRestartRequired = { failure = "Restart the kiosk to finish installing the browser engine" },
            )
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still cancels; onState is then not
        // called at all.
        throw e
    } catch (e: Exception) {
        // An exception without a message falls back to its class name, for example
        // Failed("IOException").
        failure = e.message ?: e::class.simpleName
    }
    // Set before onState runs, so anything the callback triggers already sees which engine is up.
    kcefStarted = failure == null
    onState(failure?.let { KcefInitState.Failed(it) } ?: KcefInitState.Ready)
}

/** Releases whichever engine started. */
fun cefDispose() {
    jbrApp?.let {
        // The field is cleared before dispose, so a second cefDispose finds nothing to release.
        jbrApp = null
        it.dispose()
    }
    if (kcefStarted) {
        kcefStarted = false
        KCEF.disposeBlocking()
    }
}
