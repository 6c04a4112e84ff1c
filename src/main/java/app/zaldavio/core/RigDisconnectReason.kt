package app.zaldavio.core

sealed class RigDisconnectReason {

    /**
     * Only LocalRequest can carry a null status, so this is nullable; the other three cases always
     * yield a value.
     */
    val raw: Int?
        get() = when (this) {
            is BondRejected -> rawStatus
            is LinkLost -> rawStatus
            is LocalRequest -> rawStatus
            is Unclassified -> rawStatus
        }

    /**
     * True when the wheel rejected the bond, so the user must press the
     * wheel's hub button.
     */
    val needsHubButton: Boolean
        get() = this is BondRejected

    data class BondRejected(val rawStatus: Int) : RigDisconnectReason()
    data class LinkLost(val rawStatus: Int) : RigDisconnectReason()
    data class LocalRequest(val rawStatus: Int?) : RigDisconnectReason()
    data class Unclassified(val rawStatus: Int) : RigDisconnectReason()

    companion object {
        const val AUTH_FAILURE = 0x89
        const val CONN_TIMEOUT = 0x08
        const val TERMINATE_PEER_USER = 0x13
        // HCI reason 0x16, "Connection terminated by local host": treated as a
        // local close rather than a wheel-side drop.
        const val TERMINATE_LOCAL_HOST = 0x16
        const val GATT_ERROR = 133

        /**
         * Classify a raw GATT disconnect status into a curated reason.
         *
         * @param status The raw GATT `status` from `onConnectionStateChange`.
         * @param localInitiated True when we requested the disconnect ourselves.
         *   When true the reason is always [LocalRequest].
         *
         * [AUTH_FAILURE] and statuses 5/15 are classified as [BondRejected].
         */
        fun fromGattStatus(status: Int, localInitiated: Boolean = false): RigDisconnectReason {
            // Checked before any status match, so a disconnect we asked for is LocalRequest even
            // with a bond-failure status, and needsHubButton stays false.
            if (localInitiated) return LocalRequest(status)
            // This status counts as local even when localInitiated is false.
            if (status == TERMINATE_LOCAL_HOST) return LocalRequest(status)
            return when (status) {
                AUTH_FAILURE, 0x05, 0x0F -> BondRejected(status)
                CONN_TIMEOUT, TERMINATE_PEER_USER -> LinkLost(status)
                else -> Unclassified(status)
            }
        }
    }
}
