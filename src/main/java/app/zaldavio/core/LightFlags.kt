package app.zaldavio.core

/** Funktionsflags. */
object LightFlags {
    /** Bit 0 — statischer Modus */
    const val staticMode: Int = 1 shl 0

    /** Bit 1 — Blinker */
    const val signalsEnabled: Int = 1 shl 1

    /** Bit 2 — Bremslicht */
    const val brakeEnabled: Int = 1 shl 2

    /**
     * Signals and brake without static mode, which is value 6.
     */
    const val reactiveDefault: Int = signalsEnabled or brakeEnabled
}
