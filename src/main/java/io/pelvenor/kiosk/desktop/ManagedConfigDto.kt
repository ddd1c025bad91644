package io.pelvenor.kiosk.desktop

import kotlinx.serialization.Serializable

/**
 * Serialization DTO for the managed kiosk configuration.
 */
@Serializable
internal data class ManagedConfigDto(
    val managerPin: String = "",
    val allowEscapeHatch: Boolean? = null,
)
