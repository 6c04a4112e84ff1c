/*
 * Checks that RideCsvExporter.csv writes the header and then one line per sample, with fields in
 * header order and null values left as empty fields.
 */
package app.zaldavio.core

import org.junit.Assert.assertEquals
import org.junit.Test

class RideCsvExporterTest {
    @Test
    fun oneRowPerSampleInHeaderOrderWithEmptyFieldsForMissingValues() {
        val trace = RideTrace(rideId = "ride-1", samples = listOf(
            RideSample(0.0, 0.0, 25.5, 40.0, 80, 84.0, null, null, 30.25, -1.5, hrBpm = 120),
            RideSample(1.5, 10.0, 24.0, null, 79, 83.9, 5.0, 419.5, null, 0.0),
        ))
        // Whole numbers print without a decimal point. The second sample has no heart rate, so its
        // row ends in a trailing comma.
        assertEquals(
            RideCsvExporter.HEADER + "\n" +
                "0,0,25.5,40,80,84,,,30.25,-1.5,120\n" +
                "1.5,10,24,,79,83.9,5,419.5,,0,\n",
            RideCsvExporter.csv(trace),
        )
    }
}
