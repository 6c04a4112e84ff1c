/*
 * Runs suspend writes one at a time under a mutex and delays each until spacingMs has passed since
 * the previous completed write. reset drops that timestamp, so the next write goes straight
 * through.
 */
package app.zaldavio.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ControlWritePacer(
    private val spacingMs: Long = 150L,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private val mutex = Mutex()
    private var lastWriteAt: Long? = null

    suspend fun pace(write: suspend () -> Unit) {
        mutex.withLock {
            val last = lastWriteAt
            if (last != null) {
                val elapsed = now() - last
                if (elapsed < spacingMs) {
                    // The delay runs inside the lock, so queued callers wait behind it: with 150
                    // ms spacing and 40 ms elapsed, it sleeps 110 ms.
                    delay(spacingMs - elapsed)
                }
            }
            write()
            // Only a successful write counts towards the spacing.
            lastWriteAt = now()
        }
    }

    fun reset() {
        lastWriteAt = null
    }
}
