/*
 * Implements five settings interfaces as one object by forwarding each property to a store for
 * that area. All five stores receive the same preferences instance, so every read and write lands
 * in one file, and each store's keys must not clash with another's. No values are held here, and
 * each get or set passes straight through to its store.
 */
package app.zaldavio.phone.settings

import android.content.Context
import app.zaldavio.core.LightAutomation

/**
 * SharedPreferences-backed settings store. Composed of [account],
 * [appearance], [ride], [rider] and [lights], which all share the
 * same preferences file.
 */
class SettingsStore(context: Context) :
    AccountSettings,
    AppearanceSettings,
    RideSettings,
    RiderSettings,
    LightAutomationSettings {

    /**
     * Changing this file name would leave previously saved settings behind.
     */
    private val prefs =
        context.getSharedPreferences("relo_settings", Context.MODE_PRIVATE)

    private val account = AccountSettingsStore(prefs)
    private val appearance = AppearanceSettingsStore(prefs)
    private val ride = RideSettingsStore(prefs)
    private val rider = RiderSettingsStore(prefs)
    private val lights = LightAutomationSettingsStore(prefs)

    override var cloudSyncEnabled: Boolean
        get() = account.cloudSyncEnabled
        set(value) { account.cloudSyncEnabled = value }

    override var themeName: String
        get() = appearance.themeName
        set(value) { appearance.themeName = value }

    override var speedCalibrationEnabled: Boolean
        get() = ride.speedCalibrationEnabled
        set(value) { ride.speedCalibrationEnabled = value }

    override var autoRecordRides: Boolean
        get() = ride.autoRecordRides
        set(value) { ride.autoRecordRides = value }

    override var gpsTrackingEnabled: Boolean
        get() = ride.gpsTrackingEnabled
        set(value) { ride.gpsTrackingEnabled = value }

    override var hrMaxBpm: Int
        get() = rider.hrMaxBpm
        set(value) { rider.hrMaxBpm = value }

    override var riderAge: Int
        get() = rider.riderAge
        set(value) { rider.riderAge = value }

    /**
     * Converting this value to and from preferences is left to the lights store.
     */
    override var lightAutomation: LightAutomation
        get() = lights.lightAutomation
        set(value) { lights.lightAutomation = value }
}
