package app.zaldavio.core

import java.time.Instant

/** GPX decode, the counterpart of [GpxEncoder]: matches each `<trkpt>` block
 *  with a regex and reads its attributes and child tags, without a full XML
 *  parser for this flat format. */
object GpxDecoder {

    fun decode(gpx: String): List<TrackPoint> {
        // A trkpt without a parsable lat or lon is dropped. A missing or unparsable ele or time
        // becomes null.
        return trkptRe.findAll(gpx).mapNotNull { m ->
            val attrs = m.groupValues[1]
            val lat = attr("lat", attrs) ?: return@mapNotNull null
            val lon = attr("lon", attrs) ?: return@mapNotNull null
            // Group 2 is absent for a self-closing trkpt, which then has no body.
            val body = m.groups[2]?.value.orEmpty()
            val ele = tag("ele", body)?.toDoubleOrNull()
            // An unparsable time gives a null time rather than failing the decode.
            val time = tag("time", body)?.let { runCatching { Instant.parse(it) }.getOrNull() }
            TrackPoint(lat, lon, ele, time)
        }.toList()
    }

    private fun attr(name: String, s: String): Double? =
        Regex("$name\\s*=\\s*\"([^\"]*)\"", RegexOption.IGNORE_CASE).find(s)
            ?.groupValues?.get(1)?.toDoubleOrNull()

    private fun tag(name: String, s: String): String? =
        Regex("<$name>(.*?)</$name>", RegexOption.IGNORE_CASE).find(s)?.groupValues?.get(1)

    /**
     * The lazy body stops at the first closing trkpt. DOT_MATCHES_ALL lets a body span several
     * lines.
     */
    private val trkptRe = Regex(
        """<trkpt\b([^>]*?)(?:/>|>(.*?)</trkpt>)""",
        setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE),
    )
}
