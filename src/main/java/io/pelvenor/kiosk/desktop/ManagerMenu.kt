/*
 * Shows a Compose Desktop dialog that guards a kiosk manager menu behind a PIN. From the stored
 * PIN hash state, read once, it picks a corrupt-file notice, a first-PIN form, or PIN entry with
 * lockout; after unlock it shows a menu whose actions go out through ManagerMenuActions.
 * ManagerMenuDialog holds the form state and passes the same MutableState objects to the child
 * composables through ChangePinFields, PinVerifyFields and UnlockedContentState, so a child's
 * write is what the parent reads on the next recomposition. The PIN text and the error message are
 * one state shared by the verify form, the set-PIN form and the menu, so onUnlocked empties them
 * before the menu appears.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import io.pelvenor.host.desktop.ScreenChoice
import io.pelvenor.host.desktop.ScreenKey
import io.pelvenor.host.desktop.ScreenPlacement
import io.pelvenor.host.desktop.compose.theme.PelvenorColors
import io.pelvenor.host.desktop.compose.theme.PelvenorTheme
import io.pelvenor.host.desktop.updater.UpdaterState

/**
 * Minimum PIN length in characters.
 */
private const val PIN_MIN_LENGTH = 4

/**
 * File-private and read only by the message of a failure that starts or meets a lockout.
 */
private const val LOCKOUT_DISPLAY_SECS = 60L

/** Dialog presentation width (dp). */
const val MANAGER_DIALOG_WIDTH_DP: Int = 440

/** Dialog presentation height (dp). */
const val MANAGER_DIALOG_HEIGHT_DP: Int = 620

/**
 * Manager-menu modal, hosted in its own [DialogWindow].
 *
 * Flow:
 *  - No PIN stored yet: set new PIN + confirm.
 *  - PIN stored: enter PIN to verify, with lockout after repeated failures.
 *  - Successful unlock → menu options (Change Printer / Install Update /
 *    Exit Kiosk / Change PIN / Move to screen).
 *  - Corrupt PIN file → an error is shown instead of the menu.
 */
@Composable
fun ManagerMenuDialog(
    config: ManagerMenuConfig,
    actions: ManagerMenuActions,
) {
    // The holder objects are kept, not only their delegated values, because the same instance must
    // be handed to several child forms; pinState and errorMessageState feed both the verify form
    // and the set-PIN form.
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val confirmPinState = remember { mutableStateOf("") }
    var confirmPin by confirmPinState
    val errorMessageState = remember { mutableStateOf("") }
    var errorMessage by errorMessageState
    // Plain remembered flags: they survive recomposition but start again at false whenever the
    // dialog leaves composition and is shown anew.
    var unlocked by remember { mutableStateOf(false) }
    var settingPin by remember { mutableStateOf(false) }
    val changePinVisibleState = remember { mutableStateOf(false) }
    var changePinVisible by changePinVisibleState
    val changeConfirmPinVisibleState = remember { mutableStateOf(false) }
    var changeConfirmPinVisible by changeConfirmPinVisibleState
    val unlockPinVisibleState = remember { mutableStateOf(false) }
    val showScreenMenuState = remember { mutableStateOf(false) }

    // Read once when the dialog is first composed and not re-read, so saving a PIN leaves the
    // dialog in the branch it opened with; the NotConfigured branch therefore shows its own menu after
    // the first PIN is set.
    val pinHashState = remember { config.pinHashStore.state() }

    // Closing the window by its frame goes through actions.onDismiss, the same callback as the
    // Close and Cancel buttons, so every way out ends in one place.
    DialogWindow(
        onCloseRequest = actions.onDismiss,
        state = rememberDialogState(
            position = config.dialogPosition,
            size = DpSize(MANAGER_DIALOG_WIDTH_DP.dp, MANAGER_DIALOG_HEIGHT_DP.dp),
        ),
        title = "Pelvenor Kiosk — Manager Access",
        resizable = false,
        focusable = true,
        alwaysOnTop = true,
    ) {
        PelvenorTheme {
            // Rebuilt on each recomposition, but it only wraps the remembered holders, so values
            // typed into the form are not lost.
            val changePinFields =
                ChangePinFields(
                    pin = pinState,
                    confirmPin = confirmPinState,
                    errorMessage = errorMessageState,
                    pinVisible = changePinVisibleState,
                    confirmVisible = changeConfirmPinVisibleState,
                )
            val unlockedState =
                UnlockedContentState(
                    errorMessage = errorMessageState,
                    showScreenMenu = showScreenMenuState,
                )
            // Resets every entry field and visibility toggle before flipping unlocked. Without
            // this, the PIN just typed to unlock would reappear in the Change PIN form, and an old
            // error would show above the menu.
            val onUnlocked: () -> Unit = {
                errorMessage = ""
                pin = ""
                confirmPin = ""
                changePinVisible = false
                changeConfirmPinVisible = false
                unlockPinVisibleState.value = false
                unlocked = true
            }
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
            ) {
                // Only these three states are handled. Because pinHashState is remembered, the
                // branch chosen on the first composition stays for the dialog's whole life.
                when (pinHashState) {
                    PinHashState.Corrupt ->
                        CorruptPinContent(
                            onDismiss = actions.onDismiss,
                        )
                    PinHashState.NotConfigured -> {
                        // First-ever open: set new PIN + confirm.
                        if (!unlocked) {
                            // The guard writes the state only when it is still false, so composing
                            // this branch again does not keep re-setting it.
                            if (!settingPin) settingPin = true
                            // After a save, onClose clears settingPin and then runs onUnlocked, so
                            // the next composition takes the unlocked path of this same branch.
                            SetNewPinContent(
                                pinHashStore = config.pinHashStore,
                                fields = changePinFields,
                                onClose = {
                                    settingPin = false
                                    onUnlocked()
                                },
                            )
                        } else {
                            // Reached after the first PIN is saved. The remembered hash state
                            // still reads NotConfigured, so the menu is drawn here rather than in
                            // the Configured branch.
                            UnlockedContent(
                                config = config,
                                actions = actions,
                                state = unlockedState,
                                onChangePin = { settingPin = true },
                            )
                            // Change-PIN form, as in the Configured branch.
                            if (settingPin) {
                                SetNewPinContent(
                                    pinHashStore = config.pinHashStore,
                                    fields = changePinFields,
                                    onClose = { settingPin = false },
                                )
                            }
                        }
                    }
                    // The lockout test comes before the unlocked test, so whenever isLocked() is
                    // true at composition the lockout view is shown, whatever the unlocked flag
                    // holds.
                    PinHashState.Configured -> {
                        // Check lockout first.
                        if (config.lockout.isLocked()) {
                            LockedOutContent(
                                lockout = config.lockout,
                                onDismiss = actions.onDismiss,
                            )
                        } else if (!unlocked) {
                            // Verification and failure counting happen inside PinVerifyContent;
                            // this branch only supplies the shared holders and the unlock
                            // callback.
                            PinVerifyContent(
                                pinHashStore = config.pinHashStore,
                                lockout = config.lockout,
                                fields =
                                    PinVerifyFields(
                                        pin = pinState,
                                        errorMessage = errorMessageState,
                                        pinVisible = unlockPinVisibleState,
                                    ),
                                onUnlocked = onUnlocked,
                                onDismiss = actions.onDismiss,
                            )
                        } else {
                            UnlockedContent(
                                config = config,
                                actions = actions,
                                state = unlockedState,
                                onChangePin = { settingPin = true },
                            )
                        }
                        // Change-PIN form, shown while a PIN change is in progress.
                        if (settingPin) {
                            SetNewPinContent(
                                pinHashStore = config.pinHashStore,
                                fields = changePinFields,
                                onClose = { settingPin = false },
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun CorruptPinContent(onDismiss: () -> Unit) {
    // This view only lets the user close the dialog; nothing here rewrites or clears the stored
    // PIN.
    Text(
        "PIN file is corrupt or tampered. Contact an administrator to restore it.",
        color = MaterialTheme.colorScheme.error,
    )
    Spacer(Modifier.height(16.dp))
    Button(onClick = onDismiss) { Text("Close") }
}

@Composable
internal fun LockedOutContent(
    lockout: PinLockoutState,
    onDismiss: () -> Unit,
) {
    // Whole seconds, rounded down, but never below one: 59,500 ms shows "59s" and 400 ms shows
    // "1s" rather than "0s". The figure is computed when this composable runs, and nothing in it
    // schedules a refresh.
    val remainingSec = (lockout.remainingLockoutMs() / 1000L).coerceAtLeast(1L)
    Text(
        "Too many attempts. Try again in ${remainingSec}s.",
        color = PelvenorColors.text,
    )
    Spacer(Modifier.height(16.dp))
    Button(onClick = onDismiss) { Text("Close") }
}

@Composable
internal fun PinVerifyContent(
    pinHashStore: PinHashStore,
    lockout: PinLockoutState,
    fields: PinVerifyFields,
    onUnlocked: () -> Unit,
    onDismiss: () -> Unit,
) {
    var pin by fields.pin
    var errorMessage by fields.errorMessage
    var pinVisible by fields.pinVisible
    val pinFocusRequester = remember { FocusRequester() }

    // isLocked() is checked first so that verify() is never called while a lockout runs. On
    // success the failure record is cleared before the dialog switches to the menu.
    val submitPin: () -> Unit = {
        // The dialog chooses this view while composing, so a lockout started here is checked here.
        if (!lockout.isLocked() && pinHashStore.verify(pin)) {
            lockout.clearOnSuccess()
            onUnlocked()
            errorMessage = ""
            pinVisible = false
        } else {
            // True while a lockout runs, or when this failure is the one that starts it.
            val locked = lockout.isLocked() || lockout.recordFailure()
            // The lockout message always quotes LOCKOUT_DISPLAY_SECS, 60 s, not the time actually
            // left; LockedOutContent shows the live figure.
            errorMessage =
                if (locked) {
                    "Locked out for ${LOCKOUT_DISPLAY_SECS}s"
                } else {
                    "Incorrect PIN"
                }
            // The field is emptied and masked again after every failed attempt, so the next try
            // starts from a blank, hidden field.
            pin = ""
            pinVisible = false
        }
    }

    // Any edit wipes the error message. The Done IME action calls the same submitPin as the Unlock
    // button, so pressing Enter submits.
    OutlinedTextField(
        value = pin,
        onValueChange = {
            pin = it
            errorMessage = ""
        },
        modifier = Modifier.fillMaxWidth().focusRequester(pinFocusRequester),
        label = { Text("PIN") },
        trailingIcon = {
            TextButton(onClick = { pinVisible = !pinVisible }) {
                Text(if (pinVisible) "Hide" else "Show")
            }
        },
        visualTransformation = if (pinVisible) VisualTransformation.None else PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submitPin() }),
        singleLine = true,
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = PelvenorColors.surface,
                unfocusedContainerColor = PelvenorColors.surface,
                focusedBorderColor = PelvenorColors.focus,
                unfocusedBorderColor = PelvenorColors.actionSecondaryBorder,
            ),
    )
    if (errorMessage.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(errorMessage, color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(16.dp))
    Button(onClick = { submitPin() }) { Text("Unlock") }
    Spacer(Modifier.height(8.dp))
    Button(onClick = onDismiss) { Text("Cancel") }
    // Keyed on Unit, so it runs once each time this view enters composition. runCatching swallows
    // a failed focus request, for example when the requester is not yet attached, so the form
    // still works; the user then clicks into the field.
    LaunchedEffect(Unit) {
        runCatching { pinFocusRequester.requestFocus() }
    }
}

@Composable
internal fun UnlockedContent(
    config: ManagerMenuConfig,
    actions: ManagerMenuActions,
    state: UnlockedContentState,
    onChangePin: () -> Unit,
) {
    // These delegates write through to holders owned by ManagerMenuDialog. The error text shown
    // here is the same state the PIN forms use.
    var errorMessage by state.errorMessage
    var showScreenMenu by state.showScreenMenu

    Text("Access granted.", color = PelvenorColors.text, style = MaterialTheme.typography.bodyLarge)
    Spacer(Modifier.height(16.dp))
    if (errorMessage.isNotEmpty()) {
        Text(errorMessage, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(8.dp))
    }
    // onChangePrinter reports whether the request went through. A true result clears any earlier
    // message; false leaves the reconnecting hint on screen until the next press or until the
    // state is cleared elsewhere.
    Button(
        onClick = {
            val requested = actions.onChangePrinter()
            errorMessage =
                if (requested) {
                    ""
                } else {
                    "Kiosk is reconnecting. Try Change Printer again once the screen reloads."
                }
        },
    ) { Text("Change Printer") }
    Spacer(Modifier.height(8.dp))
    // Offer an install action only when an update is available.
    val available = config.updaterState as? UpdaterState.Available
    if (available != null) {
        Button(
            onClick = { actions.onInstallUpdate(available) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Install update v${available.latestVersion}")
        }
        Spacer(Modifier.height(8.dp))
    }
    Button(onClick = actions.onExit) { Text("Exit Kiosk") }
    Spacer(Modifier.height(8.dp))
    // Only sets settingPin in the parent. The Change PIN form then appears beneath this menu
    // rather than replacing it.
    Button(onClick = onChangePin) { Text("Change PIN") }
    Spacer(Modifier.height(8.dp))
    // On a pick, the menu is closed, then the move is requested, then the dialog is dismissed, in
    // that order.
    MoveToScreenButton(
        showMenu = showScreenMenu,
        onShowMenu = { showScreenMenu = true },
        onDismissMenu = { showScreenMenu = false },
        onScreenSelected = { key ->
            showScreenMenu = false
            actions.onMoveToScreen(key)
            actions.onDismiss()
        },
    )
    Spacer(Modifier.height(8.dp))
    Button(onClick = actions.onDismiss) { Text("Close") }
}

@Composable
internal fun MoveToScreenButton(
    showMenu: Boolean,
    onShowMenu: () -> Unit,
    onDismissMenu: () -> Unit,
    onScreenSelected: (ScreenKey) -> Unit,
) {
    // Kept locally, starting empty, and refilled only when the menu opens.
    var screens by remember { mutableStateOf<List<ScreenChoice>>(emptyList()) }
    // Keyed on showMenu, so it reruns on every open and on every close. Only an open fetches
    // screens, so the list is fresh each time the menu appears.
    LaunchedEffect(showMenu) {
        if (showMenu) {
            screens = ScreenPlacement.listScreens()
        }
    }
    Button(onClick = onShowMenu, modifier = Modifier.fillMaxWidth()) { Text("Move to screen…") }
    DropdownMenu(expanded = showMenu, onDismissRequest = onDismissMenu) {
        // The effect fills the list after the menu has been composed, so until it has run the
        // previous list is shown, or the empty item on the first open. That item only closes the
        // menu.
        if (screens.isEmpty()) {
            DropdownMenuItem(text = { Text("No additional screens") }, onClick = onDismissMenu)
        } else {
            screens.forEach { choice ->
                DropdownMenuItem(
                    text = { ScreenMenuItemText(choice) },
                    onClick = {
                        onScreenSelected(choice.key)
                    },
                )
            }
        }
    }
}

/** One screen in the Move-to-screen menu: its device name, size and position. */
@Composable
fun ScreenMenuItemText(choice: ScreenChoice) {
    val bounds = choice.config.bounds
    // Built from the configuration's bounds: a 1920 by 1080 screen placed at x 1920, y 0 gives
    // "<id>: 1920×1080 at 1920, 0".
    Text("${choice.config.device.iDstring}: ${bounds.width}×${bounds.height} at ${bounds.x}, ${bounds.y}")
}

@Composable
internal fun SetNewPinContent(
    pinHashStore: PinHashStore,
    fields: ChangePinFields,
    onClose: () -> Unit,
) {
    // Writes go straight to the shared holders, so ManagerMenuDialog and its onUnlocked reset see
    // what was typed here.
    var pin by fields.pin
    var confirmPin by fields.confirmPin
    var errorMessage by fields.errorMessage
    var pinVisible by fields.pinVisible
    var confirmVisible by fields.confirmVisible

    Text("Set a new manager PIN.", color = PelvenorColors.text, style = MaterialTheme.typography.bodyMedium)
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = pin,
        onValueChange = {
            pin = it
            errorMessage = ""
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("New PIN") },
        trailingIcon = {
            TextButton(onClick = { pinVisible = !pinVisible }) {
                Text(if (pinVisible) "Hide" else "Show")
            }
        },
        visualTransformation = if (pinVisible) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = PelvenorColors.surface,
                unfocusedContainerColor = PelvenorColors.surface,
                focusedBorderColor = PelvenorColors.focus,
                unfocusedBorderColor = PelvenorColors.actionSecondaryBorder,
            ),
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = confirmPin,
        onValueChange = {
            confirmPin = it
            errorMessage = ""
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Confirm PIN") },
        trailingIcon = {
            TextButton(onClick = { confirmVisible = !confirmVisible }) {
                Text(if (confirmVisible) "Hide" else "Show")
            }
        },
        visualTransformation = if (confirmVisible) VisualTransformation.None else PasswordVisualTransformation(),
        singleLine = true,
        colors =
            OutlinedTextFieldDefaults.colors(
                focusedContainerColor = PelvenorColors.surface,
                unfocusedContainerColor = PelvenorColors.surface,
                focusedBorderColor = PelvenorColors.focus,
                unfocusedBorderColor = PelvenorColors.actionSecondaryBorder,
            ),
    )
    if (errorMessage.isNotEmpty()) {
        Spacer(Modifier.height(8.dp))
        Text(errorMessage, color = MaterialTheme.colorScheme.error)
    }
    Spacer(Modifier.height(16.dp))
    // The length check comes before the match check: "12" typed twice gives the length error,
    // while "1234" against "1243" gives "PINs do not match". The length counts characters, so any
    // character, not only digits, is accepted.
    Button(onClick = {
        when {
            pin.length < PIN_MIN_LENGTH -> errorMessage = "PIN must be at least $PIN_MIN_LENGTH characters"
            pin != confirmPin -> errorMessage = "PINs do not match"
            else -> {
                // The PIN is stored before onClose runs, so the caller's close logic, which
                // unlocks on the first-PIN path, follows a completed save.
                pinHashStore.setPin(pin)
                onClose()
            }
        }
    }) { Text("Save PIN") }
    Spacer(Modifier.height(8.dp))
    // Leaves without calling setPin; the stored PIN, or the absence of one, is unchanged.
    Button(onClick = onClose) { Text("Cancel") }
}
