package app.zaldavio.core

/**
 * Snapshot of the rig's provisioning characteristic payload.
 *
 *  - [deviceId] is **always** present (6 bytes)
 *  - [layoutVersion] / [provisioningState] / [publicKeyCompressed] /
 *    [birthCertificate] are optional — a payload that carries only the
 *    6-byte deviceId (or one byte more) leaves all optional fields `null`
 *  - [publicKeyCompressed] is only set for a non-blank state with a
 *    non-zero key; [birthCertificate] only for [RigProvisioningState.CERTED]
 */
data class RigDeviceIdentity(
    val deviceId: ByteArray,
    val layoutVersion: Int?,
    val provisioningState: RigProvisioningState?,
    val publicKeyCompressed: ByteArray?,
    val birthCertificate: ByteArray?,
) {
    /** Lowercase hex of the 6-byte deviceId. */
    val deviceIdHex: String
        get() = deviceId.joinToString("") { "%02x".format(it) }

    // Content-aware equality for the byte arrays; a missing array counts
    // as an empty one.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RigDeviceIdentity) return false
        return deviceId.contentEquals(other.deviceId) &&
            layoutVersion == other.layoutVersion &&
            provisioningState == other.provisioningState &&
            (publicKeyCompressed ?: ByteArray(0)).contentEquals(other.publicKeyCompressed ?: ByteArray(0)) &&
            (birthCertificate ?: ByteArray(0)).contentEquals(other.birthCertificate ?: ByteArray(0))
    }

    /**
     * Hashes only the deviceId, which equals() also compares, so equal identities always hash
     * alike; identities that differ only in optional fields share a hash.
     */
    override fun hashCode(): Int = deviceIdHex.hashCode()

    override fun toString(): String =
        "RigDeviceIdentity(deviceId=${deviceId.contentToString()}, layoutVersion=$layoutVersion, " +
            "provisioningState=$provisioningState, publicKeyCompressed=${publicKeyCompressed?.contentToString()}, " +
            "birthCertificate=${birthCertificate?.contentToString()})"

    companion object {
        const val DEVICE_ID_LENGTH = 6
        const val PUBLIC_KEY_LENGTH = 33
        const val CERT_LENGTH = 140
        /**
         * 6 + 1 + 1 + 33 = 41; the key spans offsets 8 to 40.
         */
        const val KEYED_LENGTH = 41      // deviceId + layout + state + key
        const val CERTED_LENGTH = 181    // + 140 byte cert

        const val LAYOUT_VER_OFFSET = 6
        const val PROV_STATE_OFFSET = 7
        const val PUBLIC_KEY_OFFSET = 8
        const val CERT_OFFSET = 41

        /**
         * Parse a provisioning-charac payload into a [RigDeviceIdentity].
         * Returns `null` when the payload is shorter than the 6-byte
         * deviceId prefix.
         */
        fun parse(data: ByteArray): RigDeviceIdentity? {
            if (data.size < DEVICE_ID_LENGTH) return null
            // copyOfRange returns a new array, so later writes to data do not change deviceId.
            val deviceId = data.copyOfRange(0, DEVICE_ID_LENGTH)
            // A 6- or 7-byte payload has no state byte, since offset 7 needs at least 8 bytes, so
            // the layout byte of a 7-byte payload is dropped as well.
            if (data.size <= PROV_STATE_OFFSET) {
                return RigDeviceIdentity(
                    deviceId = deviceId,
                    layoutVersion = null,
                    provisioningState = null,
                    publicKeyCompressed = null,
                    birthCertificate = null,
                )
            }
            // Masking turns the signed byte into 0..255, so 0xFF reads as 255, not -1.
            val layoutVer = data[LAYOUT_VER_OFFSET].toInt() and 0xFF
            val rawState = data[PROV_STATE_OFFSET].toInt() and 0xFF
            val state = RigProvisioningState.fromWire(rawState)

            val publicKey: ByteArray? = when {
                data.size < KEYED_LENGTH -> null
                state == RigProvisioningState.BLANK -> null
                else -> {
                    val slice = data.copyOfRange(PUBLIC_KEY_OFFSET, KEYED_LENGTH)
                    // An all-zero key slice counts as no key.
                    if (slice.any { it != 0.toByte() }) slice else null
                }
            }
            // The certificate needs both the CERTED state and the full 181 bytes; a shorter CERTED
            // payload still keeps its key.
            val cert: ByteArray? = if (state == RigProvisioningState.CERTED && data.size >= CERTED_LENGTH) {
                data.copyOfRange(CERT_OFFSET, CERTED_LENGTH)
            } else {
                null
            }

            return RigDeviceIdentity(
                deviceId = deviceId,
                layoutVersion = layoutVer,
                provisioningState = state,
                publicKeyCompressed = publicKey,
                birthCertificate = cert,
            )
        }
    }
}
