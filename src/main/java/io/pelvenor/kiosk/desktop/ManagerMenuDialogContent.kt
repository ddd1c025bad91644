/*
 * Shows a full-window manager access screen and, on each recomposition, picks one sub-screen by
 * checking the PIN hash state, the set-PIN flag, the lockout, and the unlocked flag in that order.
 * The remembered MutableState objects created here are passed by reference to the child
 * composables, so the children write the same state this function reads. Moves between screens
 * happen only through callbacks: onUnlocked from the verify gate, onChangePin from the unlocked
 * menu, and onClose from the set-new-PIN form. Dismissing always goes through actions.onDismiss.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.pelvenor.host.desktop.compose.theme.PelvenorColors

// Single orchestrator for the Manager Menu dialog. Owns the toggle between
// PIN-verify, set-new-PIN, corrupt-PIN, lockout, and unlocked-menu states.
@Composable
internal fun ManagerMenuDialogContent(
    pinHashState: PinHashState,
    actions: ManagerMenuActions,
    config: ManagerMenuConfig,
) {
    // The PIN field and the error message are shared by the PIN-verify gate and the set-new-PIN form.
    val pinState = remember { mutableStateOf("") }
    // Only the set-new-PIN form uses the confirm field; both transition callbacks below reset it
    // to empty.
    val confirmPinState = remember { mutableStateOf("") }
    // These two reveal toggles belong to the set-new-PIN form only and are reset to hidden on
    // entering and leaving it.
    val changePinVisibleState = remember { mutableStateOf(false) }
    val changeConfirmPinVisibleState = remember { mutableStateOf(false) }
    // settingPin switches to the new/confirm PIN form; unlocked gates the manager menu itself.
    val settingPinState = remember { mutableStateOf(false) }
    // The unlocked menu also receives this message, so both transition callbacks clear it to keep
    // a stale error from showing on the next screen.
    val errorMessageState = remember { mutableStateOf("") }
    // The gate's reveal toggle is separate from the change-PIN toggles and neither callback resets
    // it.
    val unlockPinVisibleState = remember { mutableStateOf(false) }
    // This starts false, so a newly composed dialog opens on the PIN gate unless the hash is
    // corrupt or a lockout is active.
    val unlockedState = remember { mutableStateOf(false) }
    // Only UnlockedContent uses this; this function never reads or writes it.
    val showScreenMenuState = remember { mutableStateOf(false) }

    // These delegates write the same MutableState objects given to the children, so `pin = ""` in
    // a callback clears the field the child shows.
    var settingPin by settingPinState
    var pin by pinState
    var confirmPin by confirmPinState
    var errorMessage by errorMessageState
    var changePinVisible by changePinVisibleState
    var changeConfirmPinVisible by changeConfirmPinVisibleState
    var unlocked by unlockedState

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PelvenorColors.bg),
    ) {
        // `verticalScroll` keeps the lockout/PIN form reachable when it overflows the window.
        @Suppress("MagicNumber")
        Column(
            modifier = Modifier
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Manager Access",
                color = PelvenorColors.text,
                style = MaterialTheme.typography.titleLarge,
            )
            Spacer(modifier = Modifier.height(16.dp))

            // The order matters. Corrupt comes first, so a bad hash hides even the set-new-PIN
            // form. settingPin comes before the lockout, so an active lockout does not cut off a
            // PIN change that is under way. The lockout comes before unlocked, so an active
            // lockout hides the menu even after unlocking.
            @Suppress("ComplexCondition")
            when {
                pinHashState == PinHashState.Corrupt ->
                    CorruptPinContent(onDismiss = actions.onDismiss)
                settingPin -> {
                    // After onChangePin runs, settingPin is true and unlocked is false. onClose
                    // then clears settingPin, and because unlocked is still false the next screen
                    // is the lockout check or the gate.
                    SetNewPinContent(
                        pinHashStore = config.pinHashStore,
                        fields = ChangePinFields(
                            pin = pinState,
                            confirmPin = confirmPinState,
                            errorMessage = errorMessageState,
                            pinVisible = changePinVisibleState,
                            confirmVisible = changeConfirmPinVisibleState,
                        ),
                        onClose = {
                            // Leave the set-new-PIN form with cleared fields; the menu stays locked.
                            settingPin = false
                            pin = ""
                            confirmPin = ""
                            errorMessage = ""
                            changePinVisible = false
                            changeConfirmPinVisible = false
                        },
                    )
                }
                // PinVerifyContent below receives this same lockout object, so the gate and this
                // check share one lockout state.
                config.lockout.isLocked() ->
                    LockedOutContent(config.lockout, onDismiss = actions.onDismiss)
                // `unlocked` is set only by onUnlocked and cleared by onChangePin; after onClose it
                // stays false, so the next state is the PIN-verify gate.
                unlocked ->
                    UnlockedContent(
                        config = config,
                        actions = actions,
                        state = UnlockedContentState(
                            errorMessage = errorMessageState,
                            showScreenMenu = showScreenMenuState,
                        ),
                        onChangePin = {
                            // Switch to the set-new-PIN form with cleared fields.
                            settingPin = true
                            unlocked = false
                            pin = ""
                            confirmPin = ""
                            errorMessage = ""
                            changePinVisible = false
                            changeConfirmPinVisible = false
                        },
                    )
                else ->
                    PinVerifyContent(
                        pinHashStore = config.pinHashStore,
                        lockout = config.lockout,
                        fields = PinVerifyFields(
                            pin = pinState,
                            errorMessage = errorMessageState,
                            pinVisible = unlockPinVisibleState,
                        ),
                        onUnlocked = { unlocked = true },
                        onDismiss = actions.onDismiss,
                    )
            }
        }
    }
}
