/*
 * Holds the fixed spoken texts for each supported language as singleton objects of one sealed
 * class. Every abstract member must be supplied by each language, so adding a reply means adding
 * it to both En and Fr. of() maps a language code to one of the two objects.
 */
package app.zaldavio.phone.voice

/**
 * Short, spoken confirmations/reports per supported language (EN/FR).
 */
sealed class VoiceReplies {
    /**
     * Used when a light or horn command is refused because the wheel is not live.
     */
    abstract val notConnected: String
    abstract val unrecognized: String
    /**
     * Used for any report request while the wheel is not live or has no telemetry.
     */
    abstract val blind: String
    abstract val stopped: String
    abstract val tempUnknown: String
    abstract val passenger: String
    /**
     * Also returned for range requests when no battery value is reported.
     */
    abstract val batteryUnknown: String
    abstract fun headlight(on: Boolean): String
    abstract fun drl(on: Boolean): String
    abstract fun battery(pct: Int): String
    abstract fun speed(kmh: Int): String
    /**
     * Takes a battery percentage, not a distance: range(40) gives "About 40 percent battery left."
     */
    abstract fun range(pct: Int): String
    abstract fun temp(celsius: Int): String

    object En : VoiceReplies() {
        override val notConnected = "Not connected to your wheel."
        override val unrecognized = "Sorry, I didn't catch that."
        override val blind = "I can't read your wheel right now."
        override val stopped = "You're stopped."
        override val tempUnknown = "Temperature isn't available."
        override val passenger = "You're riding as a passenger — controls stay with the owner."
        override val batteryUnknown = "Battery reading isn't available."
        override fun headlight(on: Boolean) = if (on) "Headlight on." else "Headlight off."
        override fun drl(on: Boolean) = if (on) "Daytime lights on." else "Daytime lights off."
        override fun battery(pct: Int) = "Battery is $pct percent."
        override fun speed(kmh: Int) = "You're doing $kmh kilometers per hour."
        override fun range(pct: Int) = "About $pct percent battery left."
        override fun temp(celsius: Int) = "Temperature is $celsius degrees."
    }

    /**
     * Addresses the rider informally with "tu", matching the other French texts.
     */
    object Fr : VoiceReplies() {
        override val notConnected = "Pas connecté à ta roue."
        override val unrecognized = "Désolé, je n'ai pas compris."
        override val blind = "Je ne peux pas lire ta roue pour le moment."
        override val stopped = "Tu es à l'arrêt."
        override val tempUnknown = "La température n'est pas disponible."
        override val passenger = "Tu es passager — les commandes restent au propriétaire."
        override val batteryUnknown = "La lecture de batterie n'est pas disponible."
        override fun headlight(on: Boolean) = if (on) "Phare allumé." else "Phare éteint."
        override fun drl(on: Boolean) = if (on) "Feux de jour allumés." else "Feux de jour éteints."
        override fun battery(pct: Int) = "La batterie est à $pct pour cent."
        override fun speed(kmh: Int) = "Tu roules à $kmh kilomètres heure."
        override fun range(pct: Int) = "Il reste environ $pct pour cent de batterie."
        override fun temp(celsius: Int) = "La température est de $celsius degrés."
    }

    companion object {
        /**
         * Matches only the exact string "fr"; "system", "FR" or "fr-FR" all give En, just as
         * SpeechCapture picks en-US for them.
         */
        fun of(lang: String): VoiceReplies = if (lang == "fr") Fr else En
    }
}
