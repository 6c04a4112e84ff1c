package app.zaldavio.core

/**
 * Keeps the most recent base frame and the most recent rich frame, then
 * folds them into a single [RigTelemetry].
 *
 * [current] is null until a base frame arrives.
 */
class RigTelemetryMerger {

    private var latestBase: RigTelemetry? = null
    private var latestRich: RichTelemetryFrame? = null

    fun onBaseFrame(data: ByteArray): RigTelemetry? {
        // An undecodable frame keeps the previous base and still returns the merged view.
        WheelStateFrameDecoder.decode(data)?.let { latestBase = it }
        return current
    }

    fun onRichFrame(data: ByteArray): RigTelemetry? {
        RichTelemetryFrame.decode(data)?.let { latestRich = it }
        return current
    }

    val current: RigTelemetry?
        get() {
            val base = latestBase ?: return null
            val rich = latestRich ?: return base
            // pwm always comes from the rich frame, even when null. current and temperature fall
            // back to the base values. pwmEstimated is false whenever rich pwm is missing.
            return base.copy(
                pwm = rich.pwm,
                current = rich.current ?: base.current,
                temperature = rich.temperature ?: base.temperature,
                pwmEstimated = if (rich.pwm != null) rich.pwmEstimated else false,
            )
        }

    fun reset() {
        latestBase = null
        latestRich = null
    }
}
