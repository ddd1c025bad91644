package io.pelvenor.kiosk.desktop

import androidx.compose.ui.window.WindowPosition
import io.pelvenor.host.desktop.updater.UpdaterState

/**
 * Inputs for the manager menu: the shared [PinLockoutState] state machine, the hash store,
 * the updater state, and the window position for the auth dialog.
 */
data class ManagerMenuConfig(
    /** Shared lockout state machine. */
    val lockout: PinLockoutState,
    /** PIN hash store. Defaults to the app's PIN hash file. */
    val pinHashStore: PinHashStore = PinHashStore(pinHashFile),
    /** Passthrough for the update row. */
    val updaterState: UpdaterState = UpdaterState.Idle,
    /** Position hint for the auth dialog. */
    val dialogPosition: WindowPosition = WindowPosition.PlatformDefault,
)
