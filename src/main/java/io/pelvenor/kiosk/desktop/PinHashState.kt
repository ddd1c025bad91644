package io.pelvenor.kiosk.desktop

/**
 * Result of [PinHashStore.state]: no file, a parseable file, or a file that can't be parsed.
 */
sealed class PinHashState {
    data object NotConfigured : PinHashState()
    data object Configured : PinHashState()
    /**
     * The file exists but can't be parsed, so verify rejects every PIN.
     */
    data object Corrupt : PinHashState()
}
