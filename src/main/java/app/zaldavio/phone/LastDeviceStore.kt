package app.zaldavio.phone

import android.content.Context

/**
 * Remembers the last linked device and wheel, the connect options, and which device of each kind
 * was ridden last.
 */
class LastDeviceStore(context: Context) {
    private val prefs = context.getSharedPreferences("lumia.lastDevice", Context.MODE_PRIVATE)

    fun save(address: String, name: String) {
        prefs.edit().putString(KEY_ADDR, address).putString(KEY_NAME, name).apply()
    }

    /** The last linked device, or null until one has been saved. */
    fun load(): Pair<String, String>? {
        val address = prefs.getString(KEY_ADDR, null) ?: return null
        // A missing name yields "". Only the address decides whether a device is remembered.
        return address to (prefs.getString(KEY_NAME, "") ?: "")
    }

    fun clear() {
        // Wipes the whole file: both slots, the ridden entries, and both opt-ins. Those fall back
        // to defaults, wheel-direct off and auto-connect on.
        prefs.edit().clear().apply()
    }

    // --- Direct wheel — its own slot and its own opt-in.

    /** Opt-in gate — default OFF. */
    var wheelDirectEnabled: Boolean
        get() = prefs.getBoolean(KEY_WHEEL_DIRECT, false)
        set(value) { prefs.edit().putBoolean(KEY_WHEEL_DIRECT, value).apply() }

    fun saveWheel(address: String, name: String) {
        prefs.edit().putString(KEY_WHEEL_ADDR, address).putString(KEY_WHEEL_NAME, name).apply()
    }

    fun loadWheel(): Pair<String, String>? {
        // Separate from the device slot. Saving or loading one never touches the other.
        val address = prefs.getString(KEY_WHEEL_ADDR, null) ?: return null
        return address to (prefs.getString(KEY_WHEEL_NAME, "") ?: "")
    }

    // --- Auto-connect-on-launch: default ON.

    var autoConnectEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_CONNECT, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_CONNECT, value).apply() }

    /** Which side a ride happened on. */
    enum class Kind { LUMPIO, LUMPIA, WHEEL_DIRECT }

    /**
     * Remembers which device of each kind was ridden most recently (one slot per kind, with its timestamp).
     */
    fun noteRidden(deviceId: String, kind: Kind, atMillis: Long = System.currentTimeMillis()) {
        // Keys are built from the enum name, so renaming a Kind orphans its stored entries.
        prefs.edit()
            .putString("ridden_${kind.name}_id", deviceId)
            .putLong("ridden_${kind.name}_at", atMillis)
            .apply()
    }

    /**
     * Only the id is read. The timestamp is written but not used here.
     */
    fun lastRidden(kind: Kind): String? = prefs.getString("ridden_${kind.name}_id", null)

    /** Drops the remembered ride of this kind. */
    fun forgetRidden(kind: Kind) {
        prefs.edit().remove("ridden_${kind.name}_id").remove("ridden_${kind.name}_at").apply()
    }

    private companion object {
        const val KEY_ADDR = "addr"
        const val KEY_NAME = "name"
        const val KEY_AUTO_CONNECT = "autoConnect"
        const val KEY_WHEEL_DIRECT = "wheelDirect"
        const val KEY_WHEEL_ADDR = "wheelAddr"
        const val KEY_WHEEL_NAME = "wheelName"
    }
}
