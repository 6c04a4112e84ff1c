/*
 * Maps a spoken transcript to one VoiceIntent through ordered keyword checks: horn first, then
 * on/off light commands, then media actions, then report fields, and finally Unrecognized. The
 * first branch that matches wins, so the order of the checks settles phrases that hold several
 * keywords.
 */
package app.zaldavio.core

import java.text.Normalizer

/** On-device keyword parser: an English or French transcript to the [VoiceIntent] it asks for. */
object LocalIntentParser {

    /**
     * Example: "Éteins les phares!" becomes " eteins les phares ", which sets off and matches
     * phares, giving SetHeadlight(false).
     */
    fun parse(text: String): VoiceIntent {
        // Lower case, accents and punctuation dropped, padded so every key matches whole words.
        val t = " " + Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .replace(Regex("[^a-z0-9]+"), " ").trim() + " "
        // The surrounding spaces keep "on" from matching inside "one" or "volume". Multi-word keys
        // such as "feux de jour" match because runs of other characters collapse to one space.
        fun has(vararg keys: String) = keys.any { t.contains(" $it ") }

        if (has("horn", "honk", "beep", "klaxon", "klaxonne", "klaxonner")) return VoiceIntent.Horn

        val off = has("off", "eteins", "eteint", "eteindre", "eteignez", "coupe", "couper", "desactive", "desactiver")
        val on = has("on", "allume", "allumer", "allumez", "active", "activer")
        // A phrase that contains both an on word and an off word counts as off, since !off is
        // false. "turn on music" names no light, so it falls through to PLAY.
        if (on || off) {
            // DRL keys are tried before the headlight list, which also contains "feux".
            if (has("drl", "drls", "daytime", "daylight", "daylights", "feux de jour", "feu de jour", "feux diurnes"))
                return VoiceIntent.SetDRL(!off)
            if (has("light", "lights", "headlight", "headlights", "head light", "head lights", "lamp",
                    "phare", "phares", "lumiere", "lumieres", "feu", "feux"))
                return VoiceIntent.SetHeadlight(!off)
        }

        // "stop the music" gives PAUSE, because the stop branch comes before play.
        val action = when {
            has("volume up", "louder", "turn it up", "plus fort", "monte le son", "monte le volume", "augmente le volume") ->
                MediaAction.VOLUME_UP
            has("volume down", "quieter", "softer", "turn it down", "moins fort", "baisse le son", "baisse le volume") ->
                MediaAction.VOLUME_DOWN
            has("next", "skip", "suivant", "suivante") -> MediaAction.NEXT
            has("previous", "back", "precedent", "precedente") -> MediaAction.PREVIOUS
            has("pause", "stop", "arrete", "arreter") -> MediaAction.PAUSE
            has("play", "resume", "music", "joue", "jouer", "reprends", "lecture", "musique") -> MediaAction.PLAY
            else -> null
        }
        if (action != null) return VoiceIntent.Media(action)

        val field = when {
            has("range", "how far", "autonomie") -> VoiceReportField.RANGE
            has("battery", "charge", "batterie") -> VoiceReportField.BATTERY
            has("speed", "how fast", "vitesse") -> VoiceReportField.SPEED
            has("temperature", "temp", "hot", "chaud") -> VoiceReportField.TEMPERATURE
            has("status", "statut", "etat", "how am i doing") -> VoiceReportField.STATUS
            else -> null
        }
        return field?.let { VoiceIntent.Report(it) } ?: VoiceIntent.Unrecognized
    }
}
