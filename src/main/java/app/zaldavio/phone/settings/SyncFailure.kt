package app.zaldavio.phone.settings

/** Why a sync failed. */
enum class SyncFailure {
    /**
     * UNKNOWN covers any error toSyncFailure does not recognise.
     */
    NOT_SIGNED_IN, NO_ACCOUNT, SIGN_IN_EXPIRED, SERVER, TRANSPORT, UNREADABLE, UNKNOWN
}
