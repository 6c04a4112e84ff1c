package app.zaldavio.transport

import java.util.UUID

data class CharNotification(val uuid: UUID, val value: ByteArray) {
    // Compares the payload by content rather than by array identity.
    override fun equals(other: Any?): Boolean =
        other is CharNotification && uuid == other.uuid && value.contentEquals(other.value)

    /**
     * Hashes the payload by content, consistent with the content-based equals above.
     */
    override fun hashCode(): Int = uuid.hashCode() * 31 + value.contentHashCode()
}
