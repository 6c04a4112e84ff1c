/*
 * Pairs one handshake frame with a delay in milliseconds.
 */
package app.zaldavio.core

/** One handshake frame and its delay (ms). */
data class WheelInitPacket(
    val packet: ByteArray,
    val delayMs: Long = 50
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WheelInitPacket) return false
        // Compares the packet by content, since ByteArray equality checks identity.
        return packet.contentEquals(other.packet) && delayMs == other.delayMs
    }

    /**
     * Hashes both fields equals compares.
     */
    override fun hashCode(): Int = packet.contentHashCode() * 31 + delayMs.hashCode()
}
