/*
 * Implements RideSettings over SharedPreferences with one boolean key per toggle; each setter uses
 * its own editor and an asynchronous apply.
 */
package app.zaldavio.phone.settings

import android.content.SharedPreferences

class RideSettingsStore(private val prefs: SharedPreferences) : RideSettings {

    /**
     * When unset, speed calibration and auto-record read true and GPS tracking reads false.
     */
    override var speedCalibrationEnabled: Boolean
        get() = prefs.getBoolean(K_SPEED_CAL, true)
        set(v) { prefs.edit().putBoolean(K_SPEED_CAL, v).apply() }

    override var autoRecordRides: Boolean
        get() = prefs.getBoolean(K_AUTO_RECORD, true)
        set(v) { prefs.edit().putBoolean(K_AUTO_RECORD, v).apply() }

    override var gpsTrackingEnabled: Boolean
        get() = prefs.getBoolean(K_GPS_TRACK, false)
        set(v) { prefs.edit().putBoolean(K_GPS_TRACK, v).apply() }

    private companion object {
        /**
         * These key strings identify the persisted values; renaming one makes existing saved
         * values read as their defaults.
         */
        private const val K_SPEED_CAL    = "speed_calibration_enabled"
        private const val K_AUTO_RECORD  = "auto_record_rides"
        private const val K_GPS_TRACK    = "gps_tracking_enabled"
    }
}
