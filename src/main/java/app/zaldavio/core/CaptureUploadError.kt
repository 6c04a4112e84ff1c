package app.zaldavio.core

// ─────────────────────────────────────────────────────────────────────────────
// Capture upload — how a failed upload is reported.
// ─────────────────────────────────────────────────────────────────────────────

sealed interface CaptureUploadError {
    /** The rider isn't signed in. */
    data object SignedOut : CaptureUploadError

    /** There is nothing worth sending. */
    data object Empty : CaptureUploadError

    /** The session is too large to upload; [bytes] is its size. */
    data class TooLarge(val bytes: Int) : CaptureUploadError

    /** The session's wheel carries a tag the upload cannot use. */
    data class BadTag(val tag: String) : CaptureUploadError

    /** The server rejected the upload with [status] and [message]. */
    data class Server(val status: Int, val message: String) : CaptureUploadError

    /** A network-level failure, described by [kind]. */
    data class Transport(val kind: String) : CaptureUploadError
}
