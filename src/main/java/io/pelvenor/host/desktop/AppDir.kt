package io.pelvenor.host.desktop

import io.pelvenor.host.BackendConfig
import java.io.File

/**
 * The per-user folder that every file of the kiosk lives in.
 */
val appDir: File = File(System.getProperty("user.home"), ".pelvenor-kiosk")

@JvmName("appDirFile")
fun getAppDir(): File = appDir

/** Creates [appDir] when it is missing. */
fun ensureAppDir(): File = appDir.apply { mkdirs() }

/** The backend config for the cloud API at [apiOrigin]. */
fun cloudBackendConfig(apiOrigin: String): BackendConfig = BackendConfig(mode = "cloud", apiOrigin = apiOrigin)
