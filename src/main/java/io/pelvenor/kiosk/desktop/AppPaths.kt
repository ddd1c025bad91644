package io.pelvenor.kiosk.desktop

import io.pelvenor.host.desktop.appDir
import java.io.File

/**
 * On-disk locations the desktop build stores state under, all inside
 * the host module's [appDir]. Each file is prefixed with `kiosk-`.
 */
val printerPrefsFile: File = File(appDir, "kiosk-printer.json")
/**
 * Constructing a File does not touch the disk, so none of these paths need exist yet.
 */
val pinLockoutFile: File = File(appDir, "kiosk-pin-lockout.properties")
val pinHashFile: File = File(appDir, "kiosk-pin-hash")
val screenKeyFile: File = File(appDir, "kiosk-screen.properties")
val managedConfigFile: File = File(appDir, "kiosk-managed-config.json")
