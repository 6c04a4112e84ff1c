/*
 * Extension functions on the alarm kind build notification title, body and a critical flag from a
 * supplied copy object, and format a measured value with its unit for display.
 */
package app.zaldavio.core

import kotlin.math.roundToInt

/** Benachrichtigungs-Titel + Body fuer Art/Stufe/Wert + Copy-Objekt. */
fun RideAlarmKind.notificationContent(severity: AlarmSeverity, value: Double, copy: AlarmCopy): AlarmNotificationContent =
    AlarmNotificationContent(
        title = copy.title(this, severity),
        body = copy.body(this, severity, value.roundToInt()),
        critical = severity == AlarmSeverity.CRITICAL,
    )

/** Abgeschnittener Messwert mit Einheit fuer die Anzeige ("65%", "45 km/h", "…°C"). */
fun RideAlarmKind.valueText(v: Double): String = when (this) {
    // toInt truncates toward zero, so 64.9 shows as "64%", while the notification body rounds the
    // same value to 65.
    RideAlarmKind.PWM -> "${v.toInt()}%"
    RideAlarmKind.OVERSPEED -> "${v.toInt()} km/h"
    RideAlarmKind.TEMPERATURE -> "${v.toInt()}°C"
    RideAlarmKind.LOW_BATTERY -> "${v.toInt()}%"
}
