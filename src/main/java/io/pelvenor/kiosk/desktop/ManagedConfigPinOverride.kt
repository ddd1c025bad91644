/*
 * Applies a manager PIN from managed config at start-up. A blank or invalid value is skipped, and
 * the store is written only when the PIN does not already verify. So a config PIN equal to the
 * stored one leaves the file as it is, while a different valid PIN replaces it.
 */
package io.pelvenor.kiosk.desktop

import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("io.pelvenor.kiosk.desktop.ManagedConfigPinOverride")

/**
 * Makes a manager PIN from the managed config the stored PIN, so first-boot setup is skipped.
 * A blank PIN changes nothing, an invalid one is logged and ignored, and a stored PIN that already
 * verifies is left alone so its salt and file stay as they are (verify itself stores an older
 * SHA-256 file again in the PBKDF2 form).
 */
fun applyManagedConfigPinOverride(managedConfig: DesktopManagedConfig, pinStore: PinHashStore) {
    val pin = managedConfig.managerPin
    if (pin.isBlank()) return
    if (!DesktopManagedConfig.isValidPin(pin)) {
        // The PIN itself is never logged.
        log.warn("Managed-config manager PIN is invalid; ignored")
        return
    }
    if (!pinStore.verify(pin)) pinStore.setPin(pin)
}
