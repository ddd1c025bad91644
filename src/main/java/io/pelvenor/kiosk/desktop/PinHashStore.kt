package io.pelvenor.kiosk.desktop

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Owns the on-disk PIN hash that gates escape-hatch actions.
 *
 * Storage format:
 *
 *   pbkdf2:<hex-salt>:<hex-pbkdf2-hmac-sha256>
 *
 * A file in the older `<hex-salt>:<hex-sha256>` form, a single salted SHA-256, still verifies and
 * is stored again in the PBKDF2 form when its PIN matches.
 *
 * Corrupt-file detection is strict: wrong-lengthed segments or non-hex chars treat the
 * file as [PinHashState.Corrupt].
 */
class PinHashStore(private val file: File) {
    fun state(): PinHashState = when {
        !file.exists() -> PinHashState.NotConfigured
        // Existence is checked first so a missing file reads as NotConfigured rather than Corrupt.
        parse() != null -> PinHashState.Configured
        else -> PinHashState.Corrupt
    }

    /** Hashes [pin] with a fresh 16-byte salt and persists the hash. Overwrites any prior file. */
    fun setPin(pin: String) {
        require(pin.isNotBlank()) { "PIN must not be blank" }
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = pbkdf2(salt, pin)
        // The prefix, 16 salt bytes and a 32-byte key make 7 + 32 + 1 + 64 = 104 characters.
        val payload = "$PBKDF2_PREFIX${salt.toHexString()}:${hash.toHexString()}"
        file.parentFile?.mkdirs()
        file.writeText(payload)
    }

    /**
     * Returns true iff [pin] hashes to the stored value. Constant-time in the compare
     * step (via [MessageDigest.isEqual]). Returns false when the file is missing or
     * can't be parsed.
     */
    fun verify(pin: String): Boolean {
        val parsed = parse() ?: return false
        val (salt, storedHash, legacy) = parsed
        val computed = if (legacy) sha256(salt, pin.toByteArray(Charsets.UTF_8)) else pbkdf2(salt, pin)
        val matches = MessageDigest.isEqual(computed, storedHash)
        // A match on the older single SHA-256 form is stored again in the slow form.
        if (matches && legacy) setPin(pin)
        return matches
    }

    private fun parse(): Triple<ByteArray, ByteArray, Boolean>? {
        if (!file.exists()) return null
        // Odd hex lengths, bad digits and read errors throw here and become null, so state()
        // reports Corrupt.
        return runCatching {
            val stored = file.readText().trim()
            // Without the prefix the file holds the older single salted SHA-256.
            val legacy = !stored.startsWith(PBKDF2_PREFIX)
            val text = stored.removePrefix(PBKDF2_PREFIX)
            val colon = text.indexOf(':')
            // A missing colon or an empty salt segment yields null.
            if (colon <= 0) return@runCatching null
            val salt = text.substring(0, colon).fromHexString()
            val hash = text.substring(colon + 1).fromHexString()
            if (salt.size != SALT_BYTES || hash.size != SHA_BYTES) return@runCatching null
            Triple(salt, hash, legacy)
        }.getOrNull()
    }

    private fun sha256(salt: ByteArray, pin: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        // Salt goes before the PIN, as in the older files this reads, so changing the order
        // invalidates them.
        md.update(salt)
        md.update(pin)
        return md.digest()
    }

    private fun pbkdf2(salt: ByteArray, pin: String): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, PBKDF2_ITERATIONS, SHA_BYTES * 8)
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    }

    private companion object {
        const val SALT_BYTES = 16
        const val SHA_BYTES = 32
        const val PBKDF2_PREFIX = "pbkdf2:"
        const val PBKDF2_ITERATIONS = 600_000
    }
}

private fun ByteArray.toHexString(): String = joinToString("") { "%02x".format(it) }

private fun String.fromHexString(): ByteArray {
    check(length % 2 == 0) { "Odd hex length: $this" }
    return ByteArray(length / 2) {
        // Each pair of characters is one byte: "ff" gives 255, stored as -1.
        substring(it * 2, it * 2 + 2).toInt(16).toByte()
    }
}
