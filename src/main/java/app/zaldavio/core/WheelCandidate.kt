/*
 * Describes one wheel seen during a scan, with value equality that compares address bytes by
 * content.
 */
package app.zaldavio.core

/** A nearby wheel found during the pre-connect scan. Equality ignores [display]. */
data class WheelCandidate(
    val addr: ByteArray,
    val display: String,
    val addressType: Int,
    val rssi: Int,
    val name: String,
    val nameTruncated: Boolean = false
) {
    /**
     * A ByteArray's own equals checks identity, so addr uses contentEquals; rssi is compared, so
     * two readings of one wheel differ.
     */
    override fun equals(other: Any?): Boolean =
        other is WheelCandidate && addr.contentEquals(other.addr) &&
            addressType == other.addressType && rssi == other.rssi &&
            name == other.name && nameTruncated == other.nameTruncated

    /**
     * Hashes the same fields equals compares, leaving out display.
     */
    override fun hashCode(): Int =
        (((addr.contentHashCode() * 31 + addressType) * 31 + rssi) * 31 + name.hashCode()) * 31 +
            nameTruncated.hashCode()
}
