/*
 * Stores the PIN failure count and lockout deadlines in a properties file. Each save reloads the
 * file, changes only its own keys and rewrites the file, so the other keys survive. Read and write
 * errors are ignored, so a missing or unreadable file reads as zero.
 */
package io.pelvenor.kiosk.desktop

import java.io.File
import java.util.Properties

/**
 * [PinLockoutStore] backed by a simple .properties file.
 *
 * Keys: "count", "wall", "elapsed" — all as decimal strings.
 */
class FilePinLockoutStore(private val file: File) : PinLockoutStore {

    private fun load(): Properties = Properties().also { props ->
        if (file.exists()) runCatching { file.inputStream().use { props.load(it) } }
    }

    private fun save(props: Properties) {
        runCatching {
            file.parentFile?.mkdirs()
            file.outputStream().use { props.store(it, null) }
        }
    }

    /**
     * A missing or non-numeric value gives 0, for example "abc" gives 0.
     */
    override fun loadFailureCount() = load().getProperty("count", "0").toIntOrNull() ?: 0
    override fun saveFailureCount(count: Int) = load().apply { setProperty("count", count.toString()) }.let { save(it) }
    override fun saveLockout(wallDeadlineMs: Long, elapsedDeadlineMs: Long) = load().apply {
        setProperty("wall", wallDeadlineMs.toString())
        setProperty("elapsed", elapsedDeadlineMs.toString())
    }.let { save(it) }
    override fun loadLockoutWallDeadlineMs() = load().getProperty("wall", "0").toLongOrNull() ?: 0L
    override fun loadLockoutElapsedDeadlineMs() = load().getProperty("elapsed", "0").toLongOrNull() ?: 0L
    /**
     * Only the two deadlines are removed. The failure count stays.
     */
    override fun clearLockout() = load().apply {
        remove("wall")
        remove("elapsed")
    }.let { save(it) }
}
