package app.zaldavio.core

/**
 * A single GPS fix.
 */
data class GpsSample(
    val lat: Double,
    val lon: Double,
    val horizontalAccuracyM: Double,
    // Fix time in seconds; the gate subtracts these directly, so all samples
    // must share one time base.
    val time: Double,
)
