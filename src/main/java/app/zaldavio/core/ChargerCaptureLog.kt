/*
 * Keeps a bounded, oldest-first queue of charger frames and renders it as a text dump. record
 * appends and trims from the front, and mark stores a note-only frame; exportText walks the queue
 * twice, first for raw lines, then decoding each non-mark payload into float columns.
 */
package app.zaldavio.core

import java.util.Locale

/**
 * Bounded capture ring buffer of charger frames; the oldest frames are dropped past [capacity].
 */
class ChargerCaptureLog(private val capacity: Int = DEFAULT_CAPACITY) {

    private val frames = ArrayDeque<ChargerFrame>()

    val size: Int
        get() = frames.size

    /**
     * Returns a copy taken now, oldest first, so later records don't change it.
     */
    fun snapshot(): List<ChargerFrame> = frames.toList()

    fun record(ms: Long, dir: ChargerFrameDir, hex: String, note: String = "") {
        frames.addLast(ChargerFrame(ms, dir, hex, note))
        // With the default 1200, the 1201st record drops the oldest frame; a capacity of zero
        // leaves the log empty.
        while (frames.size > capacity) frames.removeFirst()
    }

    /**
     * Marks carry an empty hex and the text as note.
     */
    fun mark(ms: Long, text: String) = record(ms, ChargerFrameDir.MARK, "", text)

    fun clear() = frames.clear()

    /**
     * INTERNAL DIAGNOSTIC DUMP ONLY — not a consumer export. Renders an analyzable
     * raw-frame list plus a per-offset float-telemetry table in one text blob.
     */
    fun exportText(connectedName: String?): String {
        val sb = StringBuilder()
        sb.append("KATAS Celpon capture — ").append(connectedName ?: "charger").append("\n\n")
        sb.append("== RAW (ms / dir / hex+note) ==\n")
        for (f in frames) {
            val body = if (f.dir == ChargerFrameDir.MARK) "MARK: ${f.note}" else "${f.hex}  ${f.note}"
            sb.append(f.ms).append('\t').append(f.dir.raw).append('\t').append(body).append('\n')
        }
        sb.append("\n== TELEMETRY OFFSET TABLE (float32 LE per payload offset) ==\n")
        sb.append("ms\toff0\toff4\toff8\toff12\toff16\toff20\toff24\toff28\toff32\n")
        for (f in frames) {
            if (f.dir == ChargerFrameDir.MARK) {
                sb.append("-- MARK @").append(f.ms).append("ms: ").append(f.note).append('\n')
                continue
            }
            val data = KatasChargerProtocol.dataFromHex(f.hex)
            val t = KatasChargerProtocol.telemetryFloats(data)
            // Frames whose payload yields no telemetry floats get no table row.
            if (t.isNotEmpty()) {
                sb.append(f.ms)
                // At most nine values fill the nine offset columns.
                for ((_, v) in t.take(9)) sb.append('\t').append("%.3f".format(Locale.ROOT, v))
                sb.append('\n')
            }
        }
        return sb.toString()
    }

    companion object {
        const val DEFAULT_CAPACITY = 1200
    }
}
