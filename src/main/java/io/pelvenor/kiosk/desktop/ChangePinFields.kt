/*
 * Groups the Compose MutableState holders for a PIN, its confirmation, an error message and two
 * visibility flags.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.runtime.MutableState

internal class ChangePinFields(
    val pin: MutableState<String>,
    val confirmPin: MutableState<String>,
    val errorMessage: MutableState<String>,
    val pinVisible: MutableState<Boolean>,
    val confirmVisible: MutableState<Boolean>,
)
