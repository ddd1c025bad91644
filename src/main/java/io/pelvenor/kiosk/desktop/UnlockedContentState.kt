/*
 * Holds the Compose state of the unlocked screen: the error text and whether the screen menu
 * shows.
 */
package io.pelvenor.kiosk.desktop

import androidx.compose.runtime.MutableState

internal class UnlockedContentState(
    val errorMessage: MutableState<String>,
    val showScreenMenu: MutableState<Boolean>,
)
