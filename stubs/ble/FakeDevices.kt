// Brings up one BLE stand-in from a short text, for the start command (-Dstart.device=…) and tests:
// "kind:key=value,…", e.g. "begode:speed=25,battery=80" or "hub:speed=30,battery=64,temp=35".
package app.zaldavio.stubs

object FakeDevices {
    /**
     * Kinds: hub, inmotion, begode, kingsong, veteran. Keys: speed (km/h), voltage (V), battery (%),
     * temp (°C), current (A), pwm (%), name, address; cells (series cells, for the wheels that report
     * only voltage: a battery given without voltage sets the pack voltage 3.3..4.2 V per cell).
     */
    fun bringUp(spec: String): FakePeripheral {
        val kind = spec.substringBefore(':').trim().lowercase()
        val kv = spec.substringAfter(':', "").split(',').filter { '=' in it }
            .associate { it.substringBefore('=').trim().lowercase() to it.substringAfter('=').trim() }
        fun d(k: String) = kv[k]?.toDouble()
        val name = kv["name"]
        val address = kv["address"]
        val device: FakePeripheral = when (kind) {
            "hub", "lumpio" -> RigHub(name = name ?: "Lumpio-01", address = address ?: "D4:1A:0B:00:00:01").apply {
                d("speed")?.let { speedKmh = it }; d("voltage")?.let { voltage = it }; d("battery")?.let { battery = it.toInt() }
                d("temp")?.let { temperature = it }; d("current")?.let { current = it }; d("pwm")?.let { pwm = it.toInt() }
            }
            else -> {
                val (w, cells) = when (kind) {
                    "inmotion", "inmotionv2" -> InMotionV2Wheel(name ?: "V12-1234", address ?: "88:25:83:00:00:04") to 24
                    "begode", "gotway" -> BegodeWheel(name ?: "GotWay_Master", address ?: "88:25:83:00:00:01") to 20
                    "kingsong", "ks" -> KingSongWheel(name ?: "KS-S22", address ?: "88:25:83:00:00:02") to 30
                    "veteran" -> VeteranWheel(name ?: "Patton", address ?: "88:25:83:00:00:03") to 30
                    else -> error("unknown device kind '$kind' in '$spec'")
                }
                w.apply {
                    d("speed")?.let { speedKmh = it }; d("temp")?.let { temperature = it }
                    d("current")?.let { current = it }; d("pwm")?.let { pwm = it }
                    val n = d("cells")?.toInt() ?: cells
                    val battery = d("battery")
                    if (this is InMotionV2Wheel && battery != null) this.battery = battery.toInt()
                    voltage = d("voltage") ?: battery?.let { n * (3.3 + 0.9 * it / 100) } ?: voltage
                }
            }
        }
        return device.bringUp()
    }
}
