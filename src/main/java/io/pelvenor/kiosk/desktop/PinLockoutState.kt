/*
 * Counts failed PIN attempts and, once maxAttempts is reached, locks PIN entry for
 * lockoutDurationMs. The count and both deadlines are saved through PinLockoutStore. A lock is
 * tracked on both the wall clock and the monotonic clock, and it holds while either deadline is
 * still ahead. Construction restores the lock from the store, recordFailure starts a new lock, and
 * clearOnSuccess wipes everything.
 */
package io.pelvenor.kiosk.desktop

class PinLockoutState(
    private val store: PinLockoutStore,
    private val clock: PinClock = SystemPinClock,
    private val maxAttempts: Int,
    private val lockoutDurationMs: Long,
) {
    private var failureCount: Int = store.loadFailureCount()

    private var lockoutUntilWallMs: Long = 0L

    private var lockoutUntilElapsedMs: Long = 0L

    init {
        reconcileLockout()
    }

    private fun reconcileLockout() {
        val storedWall = store.loadLockoutWallDeadlineMs()
        val storedElapsed = store.loadLockoutElapsedDeadlineMs()
        val nowWall = clock.wallMs()
        val nowElapsed = clock.elapsedMs()

        // A stored deadline counts only while it is still in the future. A zero deadline never
        // locks, because the clocks are past it. An elapsed deadline more than one duration ahead
        // was taken on another monotonic origin, such as before a reboot, and does not count.
        val wallLocked = nowWall < storedWall
        val elapsedLocked = nowElapsed < storedElapsed && storedElapsed - nowElapsed <= lockoutDurationMs

        if (!wallLocked && !elapsedLocked) {
            // The store is cleared only when it held a deadline, which skips a needless write.
            if (storedWall != 0L || storedElapsed != 0L) {
                store.clearLockout()
            }
            lockoutUntilWallMs = 0L
            lockoutUntilElapsedMs = 0L
        } else {
            val wallRemaining = if (wallLocked) storedWall - nowWall else 0L

            val elapsedRemaining = if (elapsedLocked) storedElapsed - nowElapsed else 0L

            // The cap stops a wall deadline pushed far ahead by a clock change from lengthening
            // the lock. For example, with a duration of 60000, a wall remaining of 500000 and an
            // elapsed remaining of 20000, the result is 60000.
            val effectiveRemaining = maxOf(wallRemaining, elapsedRemaining)
                .coerceIn(0L, lockoutDurationMs)

            // Both deadlines are rebased on the current clocks and kept only in memory, so the
            // stored values stay as they were.
            lockoutUntilWallMs = nowWall + effectiveRemaining
            lockoutUntilElapsedMs = nowElapsed + effectiveRemaining
        }
    }

    fun isLocked(): Boolean {
        val nowWall = clock.wallMs()
        val nowElapsed = clock.elapsedMs()
        // Either deadline alone keeps the lock, so moving the wall clock back or forward cannot
        // end it early.
        return nowWall < lockoutUntilWallMs || nowElapsed < lockoutUntilElapsedMs
    }

    fun remainingLockoutMs(): Long {
        val nowWall = clock.wallMs()
        val nowElapsed = clock.elapsedMs()
        val wallRemaining = (lockoutUntilWallMs - nowWall).coerceAtLeast(0L)
        val elapsedRemaining = (lockoutUntilElapsedMs - nowElapsed).coerceAtLeast(0L)
        return maxOf(wallRemaining, elapsedRemaining)
    }

    fun recordFailure(): Boolean {
        failureCount++
        store.saveFailureCount(failureCount)
        // The count is reset after a lock, so the next lock needs another full maxAttempts
        // failures. With maxAttempts of 5, the fifth failure returns true.
        return if (failureCount >= maxAttempts) {
            imposeLockout()
            failureCount = 0
            store.saveFailureCount(0)
            true
        } else {
            false
        }
    }

    fun clearOnSuccess() {
        failureCount = 0
        lockoutUntilWallMs = 0L
        lockoutUntilElapsedMs = 0L
        store.saveFailureCount(0)
        store.clearLockout()
    }

    private fun imposeLockout() {
        val nowWall = clock.wallMs()
        val nowElapsed = clock.elapsedMs()
        lockoutUntilWallMs = nowWall + lockoutDurationMs
        lockoutUntilElapsedMs = nowElapsed + lockoutDurationMs
        store.saveLockout(lockoutUntilWallMs, lockoutUntilElapsedMs)
    }
}
