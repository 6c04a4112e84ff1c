package app.zaldavio.core

import kotlin.math.roundToInt

/**
 * King Song — Live- und Namens-Frames dekodieren, Licht- und Piep-Kommandos bauen.
 *
 * Frames sind 20 Bytes lang und beginnen mit AA 55; Byte 16 ist der Tag.
 *
 * Akku-% kommt aus der Spannung. Die Pack-Klasse stammt aus der
 * Rider-Bestätigung, dem Modellnamen oder der gemessenen Spannungsspitze.
 */
class KingSongWheelDecoder(
    /** Voll-Spannung des Packs, falls bekannt. */
    fullChargeVoltage: Double? = null,
) : WheelDecoder {

    /** Voll-Spannung aus einem persistierten [WheelPackClass] vorladen. */
    constructor(pack: WheelPackClass?) : this(pack?.fullChargeVoltage) {
        // Only a rider-confirmed pack is locked in. Other sources only set the fallback voltage,
        // so model or voltage detection can still replace them.
        if (pack?.source == WheelPackClass.Source.RIDER_CONFIRMED) {
            confirmedClass = pack.fullChargeVoltage
        }
    }

    override val brand = WheelBrand.KING_SONG

    override val caps: WheelCaps
        get() {
            val volts = detectedPackClassVolts
            val schriftzug = if (volts != null) "KingSong ${volts}V" else "KingSong"
            return WheelCaps(
                brand = WheelBrand.KING_SONG,
                modelName = schriftzug,
            )
        }

    private val fullChargeVoltage: Double? = fullChargeVoltage
    private var modelClass: Double? = null
    private var confirmedClass: Double? = null
    private var voltageClass: Double? = null
    private var peakVoltage: Double = 0.0
    private var sampleCount: Int = 0
    private val buffer: MutableList<Int> = ArrayList()

    /** Beste bekannte Voll-Spannung: bestätigt › Modell › gemessen › Vorgabe. */
    private val activeFullChargeVoltage: Double?
        get() = confirmedClass ?: modelClass ?: voltageClass ?: fullChargeVoltage

    /** Erkannte Pack-Klasse in Volt, ohne die Vorgabe aus dem Konstruktor. */
    val detectedPackClassVolts: Int?
        get() = (confirmedClass ?: modelClass ?: voltageClass)?.toInt()

    /**
     * A name with no known cell count leaves any earlier model class unchanged.
     */
    fun applyModelHint(name: String) {
        packClass(name)?.let { modelClass = it }
    }

    fun batteryPercent(voltage: Double): Int {
        val full = activeFullChargeVoltage ?: return 0
        if (full <= 0 || voltage.isInfinite() || voltage.isNaN() || voltage <= 0) return 0
        // Examples: 84.0 V gives 20 cells, 100.8 V gives 24, 126.0 V gives 30.
        val cells = cells(full).toDouble()
        if (cells <= 0) return 0
        // 3.125 V per cell is 0 %, and 4.125 V per cell is 100 %. Example: 20 cells at 72.5 V
        // gives (7250 − 6250) / 20 = 50 %. At 84 V the result is 107.5, which the clamp turns into
        // 100.
        val percent = (voltage * 100 - 312.5 * cells) / cells
        return percent.coerceIn(0.0, 100.0).roundToInt()
    }

    override fun feed(data: ByteArray): EUCTelemetry? {
        buffer.addAll(data.toUBytes().asList())
        // Only the last 19 bytes are kept, one short of a frame, so a frame split across chunks
        // can still be completed.
        if (buffer.size > MAX_BUFFER) buffer.removeFront(buffer.size - (FRAME_LEN - 1))

        var telemetry: EUCTelemetry? = null
        // All complete frames are drained, but only the last live frame's telemetry is returned.
        // The result is null if no live frame arrived.
        while (true) {
            val f = extractFrame() ?: break
            // Frames with any other tag are consumed and dropped.
            when (f[16]) {
                LIVE_TAG -> telemetry = decodeLiveFrame(f)
                NAME_TAG -> applyNameFrame(f)  // Gerätename
            }
        }
        return telemetry
    }

    /** Name-Frame (Tag 0xBB, 20 B): Bytes 2…19 = ASCII-Modellname, endet bei 0. */
    private fun applyNameFrame(f: IntArray) {
        val raw = StringBuilder()
        // Byte 16 (the tag 0xBB) falls in this range but is skipped because it is not printable.
        // Non-printable bytes are skipped and do not end the name.
        for (i in 2..19) {
            val c = f[i]
            if (c == 0) break
            if (c in 0x20..0x7E) raw.append(c.toChar())
        }
        if (raw.isNotEmpty()) applyModelHint(raw.toString())
    }

    // --- Rahmenzerlegung: AA 55 + 18 Bytes (20 B) ---------------------------

    private fun extractFrame(): IntArray? {
        var start = 0
        while (start + 1 < buffer.size) {
            if (buffer[start] == 0xAA && buffer[start + 1] == 0x55) break
            start++
        }
        // Bytes before the AA 55 header are discarded.
        if (start > 0) {
            if (start + 1 >= buffer.size) {
                // Kein Rahmenanfang gefunden: ein angeschnittenes AA am Ende behalten.
                val keep = buffer.isNotEmpty() && buffer.last() == 0xAA
                buffer.clear()
                if (keep) buffer.add(0xAA)
                return null
            }
            buffer.removeFront(start)
        }
        // The header stays at the front until all 20 bytes have arrived.
        if (buffer.size < FRAME_LEN) return null
        val one = IntArray(FRAME_LEN) { k -> buffer[k] }
        buffer.removeFront(FRAME_LEN)
        return one
    }

    // --- Telemetrie: Spannung · Geschwindigkeit · Strom · Temperatur --------
    //
    // d[2..3] Spannung LE ÷ 100, d[4..5] Geschwindigkeit LE ÷ 100,
    // d[10..11] Strom vorzeichenbehaftet LE ÷ 100, d[12..13] Temperatur LE ÷ 100.

    private fun decodeLiveFrame(f: IntArray): EUCTelemetry {
        val t = EUCTelemetry()
        t.isConnected = true
        // Example: bytes 20 1C read as 0x1C20 = 7200, which is 72.00 V.
        t.voltage = WheelBytes.u16LE(f, 2) / 100.0
        t.speed = WheelBytes.plausibleSpeed(WheelBytes.u16LE(f, 4) / 100.0)
        // This value is signed so negative current survives. Power below uses its absolute value,
        // so power is never negative.
        t.current = WheelBytes.i16LE(f, 10) / 100.0
        t.temperature = WheelBytes.plausibleTemp(WheelBytes.u16LE(f, 12) / 100.0)

        // This runs before the battery calculation, so a pack class detected on this frame already
        // affects its percentage.
        noteVoltage(t.voltage)
        t.battery = batteryPercent(t.voltage)
        t.power = t.voltage * kotlin.math.abs(t.current)
        return t
    }

    // --- Pack-Klassen-Erkennung aus der Spannungsspitze ---------------------

    private fun noteVoltage(v: Double) {
        if (v.isInfinite() || v.isNaN() || v <= 0) return
        if (v > peakVoltage) peakVoltage = v
        sampleCount++
        val full = fullChargeVoltage ?: return
        if (confirmedClass != null || modelClass != null) return
        if (sampleCount < CLASSIFY_MIN_SAMPLES) return
        if (peakVoltage > full + OVERSHOOT_MARGIN) {
            // Example: with a default of 84 V and a peak of 100.5 V, the classes at or above 98.5
            // V are 100.8, 126 and 134.4. The nearest is 100.8.
            voltageClass = classifyFullCharge(peakVoltage)
        }
    }

    // --- Kommandos ---------------------------------------------------------

    /** Beim Verbindungsaufbau: Namensabfrage (Tag 0x9B). */
    override fun initSequence(): List<WheelInitPacket> =
        listOf(WheelInitPacket(buildRequest(TAG_NAME_REQUEST), delayMs = 0L))

    /**
     * b2 is 0x13 for on and 0x12 for off.
     */
    override fun headlightCommand(on: Boolean): ByteArray =
        buildRequest(TAG_LIGHT_MODE, b2 = if (on) 0x01 + 0x12 else 0x12, b3 = 0x01)

    override fun beepCommand(): ByteArray = buildRequest(TAG_BEEP)

    /**
     * confirmedClass and the constructor default survive a reset, so a rider confirmation persists
     * across reconnects.
     */
    override fun reset() {
        buffer.clear()
        modelClass = null
        voltageClass = null
        peakVoltage = 0.0
        sampleCount = 0
    }

    companion object {
        private const val FRAME_LEN = 20
        private const val MAX_BUFFER = 256

        private const val LIVE_TAG = 0xA9
        private const val NAME_TAG = 0xBB
        private const val TAG_NAME_REQUEST = 0x9B
        private const val TAG_LIGHT_MODE = 0x73
        private const val TAG_BEEP = 0x88

        private const val CLASSIFY_MIN_SAMPLES = 3
        private const val OVERSHOOT_MARGIN = 2.0

        /** Bekannte King-Song-Packklassen (Voll-Spannung in V): 67,2–134,4 V. */
        private val VOLTAGE_CLASSES = listOf(67.2, 84.0, 100.8, 126.0, 134.4)

        /** Zellenzahl aus der Voll-Spannung: Voll = Zellen × 4,2 V. */
        fun cells(fullChargeVoltage: Double): Int = (fullChargeVoltage / 4.2).roundToInt()

        /** Vor-Verbindung: Pack-Class (V) aus dem Modellnamen. */
        fun packClass(name: String): Double? =
            WheelSpecCatalog.cellCount(name, WheelBrand.KING_SONG)?.let { it * 4.2 }

        /**
         * Spannungsklassifikation: nächstgelegene Klasse, die nicht unter
         * Peak minus Marge liegt, sonst die höchste. Ungültiger Peak ⇒ 84,0 V.
         */
        fun classifyFullCharge(peakVoltage: Double): Double {
            if (peakVoltage.isInfinite() || peakVoltage.isNaN() || peakVoltage <= 0) return VOLTAGE_CLASSES[1]
            return VOLTAGE_CLASSES
                .filter { it >= peakVoltage - OVERSHOOT_MARGIN }
                .minByOrNull { kotlin.math.abs(it - peakVoltage) }
                ?: VOLTAGE_CLASSES.last()
        }

        /** Host-Frame zusammenbauen: AA 55, Nutzdaten, Tag, 14 5A 5A. */
        private fun buildRequest(tag: Int, b2: Int = 0x00, b3: Int = 0x00): ByteArray {
            val p = IntArray(20)
            p[0] = 0xAA; p[1] = 0x55
            p[2] = b2; p[3] = b3
            p[16] = tag; p[17] = 0x14; p[18] = 0x5A; p[19] = 0x5A
            // toByte keeps the low 8 bits, so 0xAA becomes the signed byte −86.
            return ByteArray(20) { p[it].toByte() }
        }
    }
}
