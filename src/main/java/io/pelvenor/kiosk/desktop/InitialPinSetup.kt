/*
 * Renders the first-boot setup: a title, then either the corrupt-PIN notice or the PIN form
 * followed by a screen picker. The form's field state is remembered here and handed to
 * SetNewPinContent, so onClose can read the typed PIN back. onClose then checks whether that PIN
 * now verifies against pinStore, and that check is the only way a save is told apart from a
 * cancel. A chosen screen is written to screenStore at once, separately from the PIN, and Main
 * reloads it after onSetupComplete.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import io.pelvenor.host.desktop.FileScreenKeyStore
import io.pelvenor.host.desktop.compose.theme.PelvenorColors

/**
 * Content of the first-boot setup window: the manager PIN is set under the rules of
 * [SetNewPinContent], and the screen the kiosk opens on may be chosen. A saved PIN is reported with
 * `onSetupComplete(true)`; Cancel or Close leaves the program, since the kiosk never runs without a
 * PIN. A corrupt PIN file shows the corrupt-PIN message instead.
 */
@Composable
fun InitialPinSetup(
    pinStore: PinHashStore,
    screenStore: FileScreenKeyStore,
    application: ApplicationScope,
    initialPinState: PinHashState,
    onSetupComplete: (Boolean) -> Unit,
) {
    // Remembered so the typed text and visibility flags survive recomposition; onClose reads pin
    // from here.
    val fields = remember {
        ChangePinFields(
            pin = mutableStateOf(""),
            confirmPin = mutableStateOf(""),
            errorMessage = mutableStateOf(""),
            pinVisible = mutableStateOf(false),
            confirmVisible = mutableStateOf(false),
        )
    }
    // Opens and closes the dropdown of MoveToScreenButton.
    var showScreenMenu by remember { mutableStateOf(false) }

    // The column scrolls, so the whole form stays reachable inside the non-resizable setup window.
    Column(
        modifier = Modifier.fillMaxSize().background(PelvenorColors.bg).padding(24.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        Text("Initial Setup", color = PelvenorColors.text, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        // With a corrupt file, neither the form nor the screen picker is shown, and dismissing the
        // notice exits the program.
        if (initialPinState == PinHashState.Corrupt) {
            CorruptPinContent(onDismiss = application::exitApplication)
            return@Column
        }
        SetNewPinContent(
            pinHashStore = pinStore,
            fields = fields,
            // Called after a save and on Cancel alike; only a save leaves a stored PIN that
            // verifies.
            onClose = {
                if (pinStore.verify(fields.pin.value)) onSetupComplete(true) else application.exitApplication()
            },
        )
        Spacer(Modifier.height(16.dp))
        // The chosen screen is saved immediately, even if setup is cancelled afterwards.
        MoveToScreenButton(
            showMenu = showScreenMenu,
            onShowMenu = { showScreenMenu = true },
            onDismissMenu = { showScreenMenu = false },
            onScreenSelected = { key ->
                showScreenMenu = false
                screenStore.save(key)
            },
        )
    }
}
