/*
 * srt writes one SubRip cue per ride sample. Each cue ends at the next sample's time; the last cue
 * reuses the previous gap, or 1000 ms when there is only one sample. Values are rounded (36.04 to
 * 36, 40.6 to 41, 30.12 to 30.1), and a null pwm or temperature is written as 0. Position fields
 * appear only when a track is given.
 */
package app.zaldavio.core

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test

class DjiSrtExporterTest {
    private val start = Instant.parse("2024-01-01T00:00:00Z")

    /**
     * Only time, pwm and temperature change between samples; the expected text shows 36.04 written
     * as speed 36.
     */
    private fun sample(t: Double, pwm: Double?, tempC: Double?) = RideSample(t, 0.0, 36.04, pwm, 80, 84.0, null, null, tempC, 0.0)

    @Test
    fun oneCuePerSampleEachEndingAtTheNext() {
        val track = listOf(TrackPoint(48.0, 2.0, 100.0, start), TrackPoint(48.0, 2.0, 100.0, start.plusSeconds(1)))
        assertEquals(
            "1\n00:00:00,000 --> 00:00:00,500\n" +
                "FrameCnt: 1, DiffTime: 500ms 2024-01-01 00:00:00,000 " +
                "[latitude: 48][longtitude: 2][altitude: 100][speed: 36][pwm: 41][temperature: 30.1]\n\n" +
                "2\n00:00:00,500 --> 00:00:01,000\n" +
                "FrameCnt: 2, DiffTime: 500ms 2024-01-01 00:00:00,500 " +
                "[latitude: 48][longtitude: 2][altitude: 100][speed: 36][pwm: 0][temperature: 0]\n\n",
            DjiSrtExporter.srt(listOf(sample(0.0, 40.6, 30.12), sample(0.5, null, null)), track, start),
        )
    }

    @Test
    fun loneAndEmptyRidesAndLongTimecodes() {
        // An empty ride gives an empty string and no cue numbering.
        assertEquals("", DjiSrtExporter.srt(emptyList(), emptyList(), start))
        assertEquals(
            "1\n00:00:02,000 --> 00:00:03,000\nFrameCnt: 1, DiffTime: 1000ms 2024-01-01 00:00:02,000 " +
                "[speed: 36][pwm: 41][temperature: 30.1]\n\n",
            DjiSrtExporter.srt(listOf(sample(2.0, 40.6, 30.12)), emptyList(), start),
        )
        // 3723.4567 s is 1 h, 2 min and 3.4567 s, and the fraction rounds to 457 ms.
        assertEquals("01:02:03,457", DjiSrtExporter.timecode(3723.4567))
    }
}
