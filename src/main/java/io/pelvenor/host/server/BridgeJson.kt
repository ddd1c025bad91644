/*
 * One shared Json that skips unknown keys and writes default values.
 */
package io.pelvenor.host.server

import kotlinx.serialization.json.Json

/**
 * The Json the native bridge encodes and decodes page payloads with.
 */
val bridgeJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
