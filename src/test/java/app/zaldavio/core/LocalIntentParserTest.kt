/*
 * LocalIntentParser.parse maps spoken English and French phrases to a VoiceIntent. Phrases cover
 * the horn, headlight versus daytime lights, media actions and spoken reports. Anything else
 * becomes Unrecognized.
 */
package app.zaldavio.core

import app.zaldavio.core.VoiceIntent.Media
import app.zaldavio.core.VoiceIntent.Report
import org.junit.Assert.assertEquals
import org.junit.Test

class LocalIntentParserTest {
    /**
     * The input text doubles as the assertion message, so a failure names the phrase.
     */
    private fun check(vararg cases: Pair<String, VoiceIntent>) =
        cases.forEach { (text, intent) -> assertEquals(text, intent, LocalIntentParser.parse(text)) }

    @Test
    fun englishCommands() = check(
        "Honk the horn!" to VoiceIntent.Horn,
        "Turn on the lights" to VoiceIntent.SetHeadlight(true),
        "Switch off the daytime lights" to VoiceIntent.SetDRL(false),
        "Turn it up" to Media(MediaAction.VOLUME_UP),
        "Next song" to Media(MediaAction.NEXT),
        "Stop the music" to Media(MediaAction.PAUSE),
        "How far can I go?" to Report(VoiceReportField.RANGE),
        "What's my battery" to Report(VoiceReportField.BATTERY),
        "How fast am I going" to Report(VoiceReportField.SPEED),
        "Tell me a joke" to VoiceIntent.Unrecognized,
    )

    @Test
    fun frenchCommands() = check(
        "Klaxonne !" to VoiceIntent.Horn,
        "Allume les phares" to VoiceIntent.SetHeadlight(true),
        "Éteins les feux de jour" to VoiceIntent.SetDRL(false),
        "Baisse le volume" to Media(MediaAction.VOLUME_DOWN),
        "Chanson précédente" to Media(MediaAction.PREVIOUS),
        "Joue de la musique" to Media(MediaAction.PLAY),
        "Quelle est mon autonomie ?" to Report(VoiceReportField.RANGE),
        "Quelle est la température du moteur" to Report(VoiceReportField.TEMPERATURE),
        "Quel est mon état" to Report(VoiceReportField.STATUS),
        "Quel temps fait-il" to VoiceIntent.Unrecognized,
    )
}
