/*
 * Defines three independent read-write ride toggles backed by a store.
 */
package app.zaldavio.phone.settings

/** Ride-related on/off switches. */
interface RideSettings {
    var speedCalibrationEnabled: Boolean
    var autoRecordRides: Boolean
    var gpsTrackingEnabled: Boolean
}
