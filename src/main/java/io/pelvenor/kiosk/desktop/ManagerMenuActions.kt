package io.pelvenor.kiosk.desktop

import io.pelvenor.host.desktop.ScreenKey
import io.pelvenor.host.desktop.updater.UpdaterState

/**
 * Side-effecting callbacks the menu invokes, grouped so the widget signature stays small.
 */
data class ManagerMenuActions(
    /** Opens the printer picker; returns whether the change was accepted. */
    val onChangePrinter: () -> Boolean = { false },
    /** Applies a [UpdaterState.Available] candidate. */
    val onInstallUpdate: (UpdaterState.Available) -> Unit = {},
    val onMoveToScreen: (ScreenKey) -> Unit = {},
    val onDismiss: () -> Unit,
    val onExit: () -> Unit,
)
