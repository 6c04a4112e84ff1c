package app.zaldavio.core

/** A brand decoder: feed raw BLE payloads, get telemetry; produce brand control
 *  commands. */
interface WheelDecoder {
    /** The capabilities of this brand's wheels. */
    val caps: WheelCaps

    /** The brand identifier. */
    val brand: WheelBrand

    /** Handshake frames to send, in order. Empty means no init is needed. */
    fun initSequence(): List<WheelInitPacket> = emptyList()

    /** The polling request; null = no polling. */
    fun pollPacket(): ByteArray? = null

    /** Seconds between polls. */
    val pollInterval: Double get() = 0.2

    /** Decode one notify payload into a telemetry frame. */
    fun feed(data: ByteArray): EUCTelemetry?

    /** The beep command. null = brand has no beep. */
    fun beepCommand(): ByteArray? = null

    /** The headlight command for [on]. null = brand has no headlight command. */
    fun headlightCommand(on: Boolean): ByteArray? = null

    /** Clear any state cached across feeds. */
    fun reset() {}
}
