/*
 * Holds the Compose state of PIN entry: the input, the error text and whether the PIN is shown.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.runtime.MutableState

internal class PinVerifyFields(
    val pin: MutableState<String>,
    val errorMessage: MutableState<String>,
    val pinVisible: MutableState<Boolean>,
)
