/*
 * A kind, id and label triple that kotlinx.serialization encodes as JSON.
 */
package io.pelvenor.kiosk.desktop

import kotlinx.serialization.Serializable

@Serializable
internal data class CandidateJson(val kind: String, val id: String, val label: String)
