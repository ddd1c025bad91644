// Stand-in for dev.datlag.kcef.KCEF of KCEF (dev.datlag:kcef 2024.04.20.4): no Chromium bundle is downloaded; see stubs/engine.
package dev.datlag.kcef

import java.io.IOException
import org.cef.CefApp
import org.cef.CefSettings

/**
 * Starts the stand-in engine: there is no bundle to fetch or unpack, so init only makes the
 * install folder, as the engine does first, and marks the engine as started; clients come from
 * the stand-in [CefApp].
 */
object KCEF {
    @Volatile private var cefApp: CefApp? = null

    /**
     * Runs [builder], makes its install folder and starts; [onError] hears why when the folder
     * can't be made. [onRestartRequired] is never called.
     */
    @JvmStatic
    suspend fun init(
        builder: KCEFBuilder.() -> Unit,
        onError: InitError = InitError { },
        onRestartRequired: InitRestartRequired = InitRestartRequired { },
    ) {
        val dir = KCEFBuilder().apply(builder).installDir
        if (dir != null && !dir.isDirectory && !dir.mkdirs()) {
            onError(IOException("Cannot create the browser engine folder $dir"))
            return
        }
        cefApp = CefApp.getInstance(emptyArray(), CefSettings())
    }

    /** A client while started; before init or after dispose, [onError] hears why and null comes back. */
    @JvmStatic
    @JvmOverloads
    fun newClientOrNullBlocking(onError: NewClientOrNullError = NewClientOrNullError { }): KCEFClient? {
        val app = cefApp
        // KCEF itself waits here while its init is still running; this stub gives null at once
        // unless init has already finished.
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
