package io.pelvenor.kiosk.desktop

import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Owns the on-disk PIN hash that gates escape-hatch actions.
 *
 * Storage format:
 *
 *   <hex-salt>:<hex-sha256>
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
        val hash = sha256(salt, pin.toByteArray(Charsets.UTF_8))
        // 16 salt bytes and a 32-byte digest make 32 + 1 + 64 = 97 characters.
        val payload = "${salt.toHexString()}:${hash.toHexString()}"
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
        val (salt, storedHash) = parsed
        val computed = sha256(salt, pin.toByteArray(Charsets.UTF_8))
        return MessageDigest.isEqual(computed, storedHash)
    }

    private fun parse(): Pair<ByteArray, ByteArray>? {
        if (!file.exists()) return null
        // Odd hex lengths, bad digits and read errors throw here and become null, so state()
        // reports Corrupt.
        return runCatching {
            val text = file.readText().trim()
            val colon = text.indexOf(':')
            // A missing colon or an empty salt segment yields null.
            if (colon <= 0) return@runCatching null
            val salt = text.substring(0, colon).fromHexString()
            val hash = text.substring(colon + 1).fromHexString()
            if (salt.size != SALT_BYTES || hash.size != SHA_BYTES) return@runCatching null
            salt to hash
        }.getOrNull()
    }

    private fun sha256(salt: ByteArray, pin: ByteArray): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        // Salt goes before the PIN. setPin and verify share this order, so changing it invalidates
        // stored hashes.
        md.update(salt)
        md.update(pin)
        return md.digest()
    }

    private companion object {
        const val SALT_BYTES = 16
        const val SHA_BYTES = 32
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
