// Stand-in for dev.datlag.kcef.KCEF of KCEF (dev.datlag:kcef 2024.04.20.4): no Chromium bundle is downloaded; see stubs/engine.
package dev.datlag.kcef

import org.cef.CefApp
import org.cef.CefSettings

/**
 * Starts the stand-in engine: there is no bundle to fetch or unpack, so init only marks the
 * engine as started, and clients come from the stand-in [CefApp].
 */
object KCEF {
    @Volatile private var cefApp: CefApp? = null

    /** Runs [builder] and starts at once; neither [onError] nor [onRestartRequired] is ever called. */
    @JvmStatic
    suspend fun init(
        builder: KCEFBuilder.() -> Unit,
        onError: InitError = InitError { },
        onRestartRequired: InitRestartRequired = InitRestartRequired { },
    ) {
        KCEFBuilder().builder()
        cefApp = CefApp.getInstance(emptyArray(), CefSettings())
    }

    /** A client while started; before init or after dispose, [onError] hears why and null comes back. */
    @JvmStatic
    @JvmOverloads
    fun newClientOrNullBlocking(onError: NewClientOrNullError = NewClientOrNullError { }): KCEFClient? {
        val app = cefApp
        if (app == null) {
            onError(IllegalStateException("KCEF is not initialised"))
            return null
        }
        return KCEFClient(app.createClient())
    }

    @JvmStatic
    suspend fun dispose() = disposeBlocking()

    @JvmStatic
    fun disposeBlocking() {
        cefApp?.dispose()
        cefApp = null
    }

    fun interface InitError {
        operator fun invoke(throwable: Throwable?)
    }

    fun interface InitRestartRequired {
        operator fun invoke()
    }

    fun interface NewClientOrNullError {
        operator fun invoke(throwable: Throwable?)
    }
}
