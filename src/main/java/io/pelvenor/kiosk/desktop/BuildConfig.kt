package io.pelvenor.kiosk.desktop

/**
 * Build-time constants for the desktop target.
 */
object BuildConfig {
    /**
     * Const values are inlined into callers at compile time, so changing one means recompiling
     * every user.
     */
    const val KIOSK_URL: String = "https://kiosk.example"
    const val API_ORIGIN: String = "https://api.example"

    // Version of the desktop build.
    const val VERSION: String = "1.0.3"

    // Ed25519 public key for the WinSparkle updater; placeholder value.
    const val WINSPARKLE_ED_PUBLIC_KEY: String = "WINSPARKLE_PUBLIC_ED_KEY_PLACEHOLDER"
}
