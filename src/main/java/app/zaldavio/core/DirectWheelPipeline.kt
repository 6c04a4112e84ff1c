/*
 * While no decoder exists, ingest buffers and sniffs bytes. After that, every chunk goes straight
 * to the chosen decoder, and ingestRig maps its output to RigTelemetry. Until a decoder exists,
 * initSequence returns a default King Song sequence. Once a brand is chosen, reset clears decoder
 * state but keeps that brand, so no new sniff follows.
 */
package app.zaldavio.core

/**
 * Bytes-to-telemetry step for the direct link: wraps a [WheelDecoder] and provides the
 * resolved decoder's init sequence. When the brand is forced it decodes from the first byte;
 * otherwise incoming bytes are buffered until a brand header is found, then the buffered bytes
 * from that header on are replayed into the newly selected decoder.
 */
class DirectWheelPipeline(
    forcedBrand: WheelBrand? = null,
    private val wheelName: String? = null,
    private val chargeProfiles: List<WheelChargeProfile> = emptyList(),
) {
    var decoder: WheelDecoder? = null
        private set
    var resolvedBrand: WheelBrand = WheelBrand.UNKNOWN
        private set
    private var pendingSniff = true
    private val sniffBuffer = ArrayList<Int>()

    init {
        // A forced UNKNOWN counts as not forced, so sniffing stays on.
        if (forcedBrand != null && forcedBrand != WheelBrand.UNKNOWN) {
            decoder = makeDecoder(forcedBrand)
            resolvedBrand = forcedBrand
            pendingSniff = false
        }
    }

    fun initSequence(): List<WheelInitPacket> =
        decoder?.initSequence() ?: KingSongWheelDecoder().initSequence()

    val caps: WheelCaps?
        get() = decoder?.caps

    fun ingest(data: ByteArray): EUCTelemetry? {
        decoder?.let { return it.feed(data) }
        if (!pendingSniff) return null
        return resolveBrand(data)
    }

    fun ingestRig(data: ByteArray): RigTelemetry? = ingest(data)?.let { RigTelemetry.fromWheel(it) }

    private fun resolveBrand(data: ByteArray): EUCTelemetry? {
        sniffBuffer.addAll(data.toUBytes().toList())
        val (offset, brand) = firstHeader(sniffBuffer) ?: run {
            // With no header in more than 512 buffered bytes, removeFront gets size - 3. This
            // bounds growth while still letting a header split across chunks complete.
            if (sniffBuffer.size > 512) sniffBuffer.removeFront(sniffBuffer.size - 3)
            return null
        }
        val d = makeDecoder(brand)
        decoder = d
        pendingSniff = false
        resolvedBrand = brand
        // Bytes before the header are discarded. For example, a header at offset 5 in 20 buffered
        // bytes replays the last 15 bytes.
        val tail = ByteArray(sniffBuffer.size - offset) { sniffBuffer[offset + it].toByte() }
        sniffBuffer.clear()
        return d.feed(tail)
    }

    private fun firstHeader(buf: List<Int>): Pair<Int, WheelBrand>? {
        if (buf.size < 2) return null
        // The scan covers every start that leaves at least two bytes, so the fingerprint has 3
        // values, or 2 at the last start.
        for (start in 0 until buf.size - 1) {
            val fp = IntArray(minOf(3, buf.size - start)) { buf[start + it] }
            val brand = sniffBrand(fp)
            // Only these three brands select a decoder. Any other sniff result, IN_MOTION_V2
            // included, keeps the scan going.
            if (brand == WheelBrand.BEGODE || brand == WheelBrand.KING_SONG ||
                brand == WheelBrand.VETERAN
            ) return start to brand
        }
        return null
    }

    private fun makeDecoder(brand: WheelBrand): WheelDecoder {
        val wpc = WheelPackClass.resolve(wheelName, brand, chargeProfiles)
        // Brands not listed here get a Begode decoder. Only King Song also receives the wheel name
        // as a model hint.
        return when (brand) {
            WheelBrand.KING_SONG -> KingSongWheelDecoder(wpc).also { k -> wheelName?.let(k::applyModelHint) }
            WheelBrand.VETERAN -> VeteranWheelDecoder()
            WheelBrand.IN_MOTION_V2 -> InMotionV2WheelDecoder()
            else -> BegodeWheelDecoder(wpc)
        }
    }

    fun reset() {
        decoder?.reset()
        sniffBuffer.clear()
    }
}
