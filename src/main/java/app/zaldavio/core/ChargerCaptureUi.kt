package app.zaldavio.core

import kotlinx.coroutines.delay

/**
 * How many times the readback is asked again, after the first ask, before the capture is reported
 * as accepted-but-unconfirmed.
 */
const val MAX_POLLS = 10
const val POLL_INTERVAL_MS = 1_000L

/**
 * Post [text], then ask the server how many rows carry [tag] until it answers with some, up to
 * [maxPolls] + 1 asks with [pollInterval] between them. The delay is a parameter so a test can run
 * the whole sequence without sitting in real time.
 *
 * A failed upload is reported as [CaptureUiState.Failed]. A failed readback is reported as
 * [CaptureUiState.UploadedUnconfirmed], since the server already accepted the text.
 */
suspend fun runCaptureUpload(
    uploader: ChargerCaptureUpload,
    text: String,
    tag: String = "katas",
    maxPolls: Int = MAX_POLLS,
    pollInterval: suspend () -> Unit = { delay(POLL_INTERVAL_MS) },
): CaptureUiState {
    // A rejected upload returns before any readback is tried.
    uploader.upload(text, tag).onFailure { return CaptureUiState.Failed(it.captureUploadError()) }
    // One first ask plus maxPolls retries. A maxPolls of 0 asks once, and a negative one asks
    // never.
    repeat(maxPolls + 1) { attempt ->
        val counted = uploader.countLanded(tag)
        // onFailure is inline, so this return leaves runCaptureUpload. One failed readback ends
        // polling with no retry.
        counted.onFailure { return CaptureUiState.UploadedUnconfirmed(it.captureUploadError()) }
        // Cannot throw, since a failure already returned above.
        val landed = counted.getOrThrow()
        if (landed > 0) return CaptureUiState.Landed(landed)
        // No wait follows the last ask, so the defaults give 11 asks and 10 waits, about 10 s plus
        // request time.
        if (attempt < maxPolls) pollInterval()
    }
    return CaptureUiState.AcceptedNotThere
}
