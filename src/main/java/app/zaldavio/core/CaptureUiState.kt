package app.zaldavio.core

/**
 * The UI-facing state of the capture button, as a sealed hierarchy.
 */
sealed interface CaptureUiState {
    data class Recording(val frames: Int) : CaptureUiState
    data object Uploading : CaptureUiState
    data class Landed(val matches: Int) : CaptureUiState
    data object AcceptedNotThere : CaptureUiState
    /**
     * This and Failed both carry a CaptureUploadError, so only the case type tells them apart.
     */
    data class UploadedUnconfirmed(val reason: CaptureUploadError) : CaptureUiState
    data class Failed(val error: CaptureUploadError) : CaptureUiState
    data object Off : CaptureUiState
}
