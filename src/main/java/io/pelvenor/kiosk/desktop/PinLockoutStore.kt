/*
 * PinLockoutState keeps its failed-attempt count and its paired wall and elapsed lockout deadlines
 * here.
 */
package io.pelvenor.kiosk.desktop

interface PinLockoutStore {
    fun loadFailureCount(): Int

    fun saveFailureCount(count: Int)

    fun saveLockout(
        wallDeadlineMs: Long,
        elapsedDeadlineMs: Long,
    )

    fun loadLockoutWallDeadlineMs(): Long

    fun loadLockoutElapsedDeadlineMs(): Long

    fun clearLockout()
}
