package io.pelvenor.kiosk.desktop

import kotlinx.serialization.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Locale

/**
 * Desktop managed configuration.
 *
 * Source precedence per field (highest → lowest): JVM system property,
 * environment variable, on-disk JSON file, hardcoded default.
 *
 * Field-to-config-key mapping:
 *
 * - [managerPin] reads `pelvenor.kiosk.managerPin` (sysprop),
 *   `PELVENOR_KIOSK_MANAGER_PIN` (env), `managerPin` (file).
 * - [allowEscapeHatch] reads `pelvenor.kiosk.allowEscapeHatch` (sysprop),
 *   `PELVENOR_KIOSK_ALLOW_ESCAPE_HATCH` (env), `allowEscapeHatch` (file).
 */
data class DesktopManagedConfig(
    val managerPin: String,
    val allowEscapeHatch: Boolean,
) {
    companion object {
        /**
         * Reads the effective managed-config from a JSON file plus JVM
         * system-property + environment-variable overrides. A missing file or
         * malformed JSON is treated as absent, falling back to the defaults
         * (PIN empty, escape-hatch allowed).
         */
        fun read(configFile: File): DesktopManagedConfig {
            // The file is read once for both fields, so a missing or malformed file gives null
            // file values and at most one warning.
            val file = readFileOrNull(configFile)

            // A blank value from any source counts as absent, so the PIN stays empty unless some
            // source supplies non-whitespace text.
            val managerPin = resolveString(
                sysProp = "pelvenor.kiosk.managerPin",
                envVar = "PELVENOR_KIOSK_MANAGER_PIN",
                fileValue = file?.managerPin,
                default = "",
            )
            // Defaults to true when no source gives a value that parses.
            val allowEscapeHatch = resolveBoolean(
                sysProp = "pelvenor.kiosk.allowEscapeHatch",
                envVar = "PELVENOR_KIOSK_ALLOW_ESCAPE_HATCH",
                fileValue = file?.allowEscapeHatch,
                default = true,
            )
            return DesktopManagedConfig(managerPin, allowEscapeHatch)
        }

        /**
         * Validate a candidate manager PIN: non-blank, 4..128 characters,
         * and free of ISO control characters.
         */
        fun isValidPin(pin: String): Boolean =
            pin.isNotBlank() &&
                pin.length in PIN_MIN_LENGTH..128 &&
                pin.none { it.isISOControl() }

        /** Logger for [DesktopManagedConfig]. */
        private val log: Logger = LoggerFactory.getLogger(DesktopManagedConfig::class.java)

        /** Minimum length of a manager PIN. */
        const val PIN_MIN_LENGTH: Int = 4

        /** kotlinx.serialization JSON instance; lenient about unknown fields. */
        private val json: Json =
            Json {
                // Extra keys are skipped instead of failing the decode and losing every field.
                ignoreUnknownKeys = true
            }

        /** Read the managed-config file, returning null on missing/malformed input. */
        private fun readFileOrNull(configFile: File): ManagedConfigDto? {
            // A missing file is returned as null without a warning; only read or parse failures
            // are logged.
            if (!configFile.exists()) return null
            // Read errors are caught here too, so an unreadable file is also treated as absent.
            // Only the exception's class name is logged, not its message, which can quote the
            // file's text.
            return runCatching {
                json.decodeFromString<ManagedConfigDto>(configFile.readText())
            }.onFailure { error ->
                log.warn(
                    "Failed to parse managed-config file '{}': {}; using defaults",
                    configFile,
                    error::class.simpleName,
                )
            }.getOrNull()
        }

        /** Resolve a string field through sysprop → env → file → default; blank values count as absent. */
        private fun resolveString(
            sysProp: String,
            envVar: String,
            fileValue: String?,
            default: String,
        ): String {
            // Values are trimmed first: " 1234 " yields "1234", and a whitespace-only property
            // falls through to the environment variable.
            val fromSysProp = System.getProperty(sysProp)?.trim()?.ifBlank { null }
            if (fromSysProp != null) return fromSysProp
            val fromEnv = System.getenv(envVar)?.trim()?.ifBlank { null }
            if (fromEnv != null) return fromEnv
            val fromFile = fileValue?.trim()?.ifBlank { null }
            if (fromFile != null) return fromFile
            return default
        }

        /** Resolve a boolean field through sysprop → env → file → default. */
        private fun resolveBoolean(
            sysProp: String,
            envVar: String,
            fileValue: Boolean?,
            default: Boolean,
        ): Boolean {
            // An unrecognised value such as "yes" parses to null, so the chain moves on to the
            // next source.
            parseBooleanLenient(System.getProperty(sysProp))?.let { return it }
            parseBooleanLenient(System.getenv(envVar))?.let { return it }
            fileValue?.let { return it }
            return default
        }

        /**
         * Lenient boolean parser. Accepts `true`/`false`/`1`/`0` (case-insensitive,
         * trimmed). Returns null on any other input so the precedence chain can
         * fall through to the JSON value or the default.
         */
        private fun parseBooleanLenient(raw: String?): Boolean? {
            if (raw == null) return null
            // Locale.ROOT makes case folding independent of the JVM default locale.
            return when (raw.trim().lowercase(Locale.ROOT)) {
                "0", "false" -> false
                "1", "true" -> true
                else -> null
            }
        }
    }
}
