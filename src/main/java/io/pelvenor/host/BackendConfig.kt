package io.pelvenor.host

import kotlinx.serialization.Serializable

/**
 * The backend the kiosk page talks to, handed to the page by the native bridge.
 */
@Serializable
data class BackendConfig(
    val mode: String,
    val apiOrigin: String,
)
