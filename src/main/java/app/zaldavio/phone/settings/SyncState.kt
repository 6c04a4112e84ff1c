package app.zaldavio.phone.settings

/** Phone-side ride-history import-sync progress for the Settings card. */
sealed interface SyncState {
    /**
     * Idle at start and after sign-out. While Syncing, syncNow ignores new requests.
     */
    object Idle : SyncState
    object Syncing : SyncState

    /** Terminal success — counts surfaced to the user. */
    data class Done(val synced: Int, val alreadySynced: Int, val failed: Int) : SyncState

    /** A failed sync. */
    data class Error(val failure: SyncFailure) : SyncState
}
