/*
 * Loads WinSparkle.dll through JNA, then gives it the appcast URL, an Ed25519 public key and the
 * vendor, app name and version before starting it. ensureLoaded must run first. Until a library is
 * loaded, init returns at once, so on other systems, or when the DLL is missing, both calls do
 * nothing.
 */
package io.pelvenor.host.desktop.updater

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.WString

/**
 * WinSparkle (WinSparkle.dll), the native updater of Windows, driven through JNA. It checks
 * [UpdaterConfig.windowsAppcastUrl] and installs by itself once initialised.
 */
object WinSparkleBridge {
    @Suppress("FunctionName")
    private interface WinSparkle : Library {
        fun win_sparkle_set_appcast_url(url: String)

        fun win_sparkle_set_eddsa_public_key(pubkey: String): Int

        /**
         * JNA maps WString to a wide-character string and String to a narrow C string, so the
         * details go wide while the URL and the key go narrow.
         */
        fun win_sparkle_set_app_details(companyName: WString, appName: WString, appVersion: WString)

        fun win_sparkle_init()
    }

    /**
     * Volatile, so a load made on one thread is seen by loaded and init on other threads.
     */
    @Volatile
    private var library: WinSparkle? = null

    /** True once WinSparkle.dll is loaded. */
    val loaded: Boolean get() = library != null

    /** Loads WinSparkle.dll on Windows; elsewhere, or when the DLL is missing, [loaded] stays false. */
    fun ensureLoaded(isWindows: Boolean) {
        if (!isWindows || library != null) return
        // Any load failure, such as a missing DLL, leaves library null instead of throwing; a
        // later call tries again.
        library = runCatching { Native.load("WinSparkle", WinSparkle::class.java) }.getOrNull()
    }

    /** Configures WinSparkle with the appcast, its Ed25519 key and the app's details, then starts it. */
    fun init(config: UpdaterConfig, edKey: String, version: String, appName: String, vendor: String) {
        val lib = library ?: return
        lib.win_sparkle_set_appcast_url(config.windowsAppcastUrl)
        // The status code this returns is discarded, so a rejected key does not stop init.
        lib.win_sparkle_set_eddsa_public_key(edKey)
        lib.win_sparkle_set_app_details(WString(vendor), WString(appName), WString(version))
        lib.win_sparkle_init()
    }
}
