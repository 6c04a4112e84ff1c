package app.zaldavio.core

/**
 * Unrecognized is a data object, so isStructured tests it by equality, while Conversational, which
 * carries text, is tested by type.
 */
sealed interface VoiceIntent {
    data object Horn : VoiceIntent
    data class SetDRL(val on: Boolean) : VoiceIntent
    data class SetHeadlight(val on: Boolean) : VoiceIntent
    data class Media(val action: MediaAction) : VoiceIntent
    data class Report(val field: VoiceReportField) : VoiceIntent
    data class Conversational(val text: String) : VoiceIntent
    data object Unrecognized : VoiceIntent

    /** Whether this intent is a structured command, i.e. neither conversational nor unrecognized. */
    val isStructured: Boolean
        get() = this !is Conversational && this != Unrecognized
}
