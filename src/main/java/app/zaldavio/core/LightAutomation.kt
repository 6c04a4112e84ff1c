/*
 * Holds the light automation settings that LightAutomationEvaluator reads; while enabled is false,
 * evaluate returns NONE.
 */
package app.zaldavio.core

/** Die gesamte Konfiguration. [enabled] ist der Hauptschalter. */

data class LightAutomation(
    val enabled: Boolean = false,
    val parked: LightStatusRule = LightStatusRule(),
    val charging: LightStatusRule = LightStatusRule(),
    val dusk: DuskRule = DuskRule(),
) {
    companion object {
        /**
         * Shared instance built from every default argument, so the master switch starts off.
         */
        val defaults: LightAutomation = LightAutomation()
    }
}
