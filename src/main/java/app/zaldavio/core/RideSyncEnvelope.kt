package app.zaldavio.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Message envelope for ride file sync.
 *
 * Carries ONLY the ride id + which file + a relative path — never file bytes.
 * The kind is an explicit field, not derived from the path's extension.
 *
 * [seq] is a sequence number supplied by the sender via [encode].
 */
@Serializable
data class RideSyncEnvelope(
    val v: Int,
    val rideId: String,
    val path: String,
    val kind: String,
    val seq: Long,
) {
    /**
     * Null for any unrecognised kind string; decode rejects those envelopes.
     */
    val fileKind: RideFileEntry.Kind?
        get() = when (kind) {
            "summary" -> RideFileEntry.Kind.SUMMARY
            "trace" -> RideFileEntry.Kind.TRACE
            "gpx" -> RideFileEntry.Kind.GPX
            else -> null
        }

    companion object {
        /** Wire format version; envelopes with any other version are rejected. */
        const val VERSION = 1

        /**
         * Unknown keys are ignored, so extra fields from a sender do not fail decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Must stay the inverse of fileKind, or encoded envelopes would fail decode.
         */
        fun wireKind(kind: RideFileEntry.Kind): String = when (kind) {
            RideFileEntry.Kind.SUMMARY -> "summary"
            RideFileEntry.Kind.TRACE -> "trace"
            RideFileEntry.Kind.GPX -> "gpx"
        }

        fun encode(entry: RideFileEntry, seq: Long): String = json.encodeToString(
            RideSyncEnvelope(
                v = VERSION,
                rideId = entry.rideId,
                path = entry.relativePath,
                kind = wireKind(entry.kind),
                seq = seq,
            ),
        )

        fun decode(text: String): RideSyncEnvelope? {
            val envelope = try {
                json.decodeFromString<RideSyncEnvelope>(text)
            } catch (e: IllegalArgumentException) {
                // kotlinx.serialization's own decode failures (missing field,
                // bad JSON) are all IllegalArgumentException subclasses
                // (SerializationException, JsonDecodingException).
                return null
            }
            // Version is checked first, so other-version envelopes are dropped before any field
            // validation.
            if (envelope.v != VERSION) return null
            if (envelope.fileKind == null) return null // unknown kind
            // Any ".." substring is rejected, including ordinary names such as "a..b".
            if (".." in envelope.path) return null // path traversal
            if (envelope.path.isBlank() || envelope.path.startsWith("/")) return null // must be a relative path
            // The ride id must also pass RideId.isValid.
            if (!RideId.isValid(envelope.rideId)) return null
            return envelope
        }
    }
}
