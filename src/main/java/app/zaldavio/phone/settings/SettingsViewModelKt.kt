/*
 * Turns a throwable from a ride sync into the SyncFailure category shown on the Settings screen.
 */
@file:JvmName("SettingsViewModelKt")

package app.zaldavio.phone.settings

import app.zaldavio.core.RideSyncEngine

/**
 * Each known sync error subtype gets its own category; any other throwable becomes UNKNOWN.
 */
fun Throwable.toSyncFailure(): SyncFailure = when (this) {
    is RideSyncEngine.SyncError.NotSignedIn -> SyncFailure.NOT_SIGNED_IN
    is RideSyncEngine.SyncError.NoUser -> SyncFailure.NO_ACCOUNT
    is RideSyncEngine.SyncError.InsufficientScope -> SyncFailure.SIGN_IN_EXPIRED
    is RideSyncEngine.SyncError.Http -> SyncFailure.SERVER
    is RideSyncEngine.SyncError.Transport -> SyncFailure.TRANSPORT
    is RideSyncEngine.SyncError.Decode -> SyncFailure.UNREADABLE
    else -> SyncFailure.UNKNOWN
}
