package app.zaldavio.core

// Commands and lifecycle hooks sent to the charger.
interface ChargerControlling {
    fun beginCharging()
    /**
     * This may return null, so callers must handle a missing reading.
     */
    val voltage: Float?
    fun setCurrent(current: Float)
    fun setVoltage(v: Float)
    fun stopCharging()
}
