/*
 * Builds a GPX 1.1 text document holding one track with one segment, writing a trkpt for each
 * point in list order. Numbers are fixed to six decimals and times are cut to whole seconds, in
 * the shape GpxDecoder reads back.
 */
package app.zaldavio.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale

// GPX encoding.
object GpxEncoder {

    fun encode(points: List<TrackPoint>, name: String): String {
        val sb = StringBuilder()
        sb.append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
        sb.append("""<gpx version="1.1" creator="ZaldavioApp" xmlns="http://www.topografix.com/GPX/1/1">""").append('\n')
        sb.append("  <trk><name>").append(xml(name)).append("</name><trkseg>\n")
        for (p in points) {
            sb.append("    <trkpt lat=\"").append(fmt(p.lat)).append("\" lon=\"").append(fmt(p.lon)).append("\">")
            // A null elevation or time leaves its tag out, and the decoder then reads that field
            // back as null.
            p.ele?.let { sb.append("<ele>").append(fmt(it)).append("</ele>") }
            p.time?.let { sb.append("<time>").append(iso(it)).append("</time>") }
            sb.append("</trkpt>\n")
        }
        sb.append("  </trkseg></trk>\n</gpx>\n")
        return sb.toString()
    }

    /**
     * Locale.US keeps a dot as the decimal mark on any device locale, so 52.5 is written as
     * "52.500000".
     */
    private fun fmt(v: Double): String = String.format(Locale.US, "%.6f", v)

    private fun iso(t: Instant): String =
        t.truncatedTo(ChronoUnit.SECONDS).toString() // yyyy-MM-dd'T'HH:mm:ss'Z'

    /**
     * The & has to be replaced first, or the & inside &lt; and &gt; would be escaped a second
     * time.
     */
    private fun xml(s: String): String =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
}
