package app.zaldavio.transport

import java.util.UUID
import kotlinx.coroutines.CompletableDeferred

/**
 * Tracks exactly ONE outstanding GATT operation (service discovery, characteristic write, notify
 * descriptor write, or characteristic read) so its callback can be routed back to the
 * deferred that issued it.
 *
 * Thread-safety: every state read/write happens while holding this instance's lock.
 */
internal class GattOpTracker {

    enum class Kind { DISCOVER, NOTIFY, WRITE, READ }

    private class Op(
        val id: Long,
        val kind: Kind,
        val uuid: UUID?,
        val deferred: CompletableDeferred<Boolean>,
    ) {
        /** Filled by [complete] for a read op so a caller can consume it AFTER awaiting. */
        var value: ByteArray? = null
    }

    private var seq: Long = 0L
    private var pending: Op? = null
    private var lastResolved: Op? = null

    /**
     * Arms a new outstanding op. Calling this while another op is still pending overwrites it;
     * callers are responsible for the "no overlap" invariant, not this class.
     *
     * @return a token the caller can pass to [clearIfCurrent] to avoid clearing a NEWER op that
     *   replaced this one.
     */
    @Synchronized
    fun arm(kind: Kind, uuid: UUID?, deferred: CompletableDeferred<Boolean>): Long {
        // Ids start at 1 and only grow, so an old token never matches a newer op.
        val id = ++seq
        pending = Op(id, kind, uuid, deferred)
        return id
    }

    /**
     * Completes the outstanding op iff it matches [kind] and, when the op was scoped to a
     * specific characteristic, a matching [uuid]. Records the resolved op into [lastResolved]
     * (with [value], if any) so a read caller can pick up its result after awaiting.
     *
     * @return true iff an op was completed.
     */
    @Synchronized
    fun complete(kind: Kind, uuid: UUID?, ok: Boolean, value: ByteArray? = null): Boolean {
        val op = pending ?: return false
        if (op.kind != kind) return false
        // An op armed with a null uuid accepts a callback for any characteristic.
        if (op.uuid != null && op.uuid != uuid) return false
        op.value = value
        pending = null
        // Recorded before completing the deferred, so an awaiting reader already finds its value.
        lastResolved = op
        // Returns false if the deferred was already completed elsewhere, though the op is still
        // cleared.
        return op.deferred.complete(ok)
    }

    /**
     * The value captured for the op identified by [token], if it is the most recently
     * [complete]d op. Returns null for a stale/mismatched token — a guard so a caller can never
     * pick up another (newer) op's result.
     */
    @Synchronized
    fun readValueFor(token: Long): ByteArray? =
        lastResolved?.takeIf { it.id == token }?.value

    /** Fails the outstanding op (if any) with false and clears it. */
    @Synchronized
    fun drop() {
        // Leaves lastResolved untouched, so readValueFor still serves the previous completed op.
        pending?.deferred?.complete(false)
        pending = null
    }

    /** Clears the outstanding op iff it is still [token]. */
    @Synchronized
    fun clearIfCurrent(token: Long) {
        // A newer op has a different id and stays in place.
        if (pending?.id == token) pending = null
    }
}
