package app.zaldavio.core

/** Das Ergebnis einer Auswertung: was ans Rad gefunkt werden soll. */

data class LightAutomationDecision(
    val headlight: Boolean? = null,
    val drl: Boolean? = null,
) {
    /**
     * True means there is nothing to send. NONE is always empty.
     */
    val isEmpty: Boolean get() = headlight == null && drl == null
    companion object { val NONE = LightAutomationDecision() }
}
