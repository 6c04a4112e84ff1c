/*
 * GpxEncoder output is decoded again by GpxDecoder to check the round trip. The track name is
 * XML-escaped, times are truncated to whole seconds, and null elevation or time comes back as
 * null. The decoder drops points whose coordinates do not parse, and turns unreadable ele or time
 * children into null.
 */
package app.zaldavio.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GpxDecoderTest {
    @Test
    fun encodedTrackDecodesBackToTheSamePoints() {
        val points = listOf(
            TrackPoint(48.858370, 2.294481, 35.5, Instant.parse("2024-06-01T10:00:00Z")),
            TrackPoint(-33.856784, 151.215297, null, Instant.parse("2024-06-01T10:00:01.750Z")),
            TrackPoint(0.000001, -0.000001, null, null),
        )
        val gpx = GpxEncoder.encode(points, "Tom & Jerry <ride>")
        // The ampersand and angle brackets in the name must be escaped, or the output would not be
        // well-formed XML.
        assertTrue(gpx.contains("<name>Tom &amp; Jerry &lt;ride&gt;</name>"))
        // Times are written to the whole second.
        assertEquals(
            points.mapIndexed { i, p -> if (i == 1) p.copy(time = Instant.parse("2024-06-01T10:00:01Z")) else p },
            GpxDecoder.decode(gpx),
        )
    }

    @Test
    fun decoderSkipsPointsWithoutCoordinatesAndToleratesBadChildren() {
        val gpx = """
            <gpx><trk><trkseg>
              <trkpt lat="1.5" lon="2.5"/>
              <trkpt lat="x" lon="2"><ele>3</ele></trkpt>
              <TRKPT LON="4" LAT="3">
                <ele>high</ele><time>yesterday</time>
              </TRKPT>
            </trkseg></trk></gpx>
        """.trimIndent()
        // The point with lat "x" is dropped. The upper-case TRKPT, with lon written before lat,
        // still decodes, and its bad ele and time both become null.
        assertEquals(listOf(TrackPoint(1.5, 2.5, null, null), TrackPoint(3.0, 4.0, null, null)), GpxDecoder.decode(gpx))
    }
}
