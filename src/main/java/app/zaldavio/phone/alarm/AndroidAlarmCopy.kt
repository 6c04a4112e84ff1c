/*
 * Supplies the text of ride alarms by mapping each RideAlarmKind, and for titles the severity, to
 * a string resource. PWM, TEMPERATURE and LOW_BATTERY each have separate critical and warning
 * titles, while OVERSPEED has a single title. Bodies use one resource per kind, with the numeric
 * value passed in as a format argument.
 */
package app.zaldavio.phone.alarm

import android.content.Context
import app.zaldavio.core.AlarmCopy
import app.zaldavio.core.AlarmSeverity
import app.zaldavio.core.RideAlarmKind
import app.zaldavio.phone.R

/**
 * Alarm copy from string resources — the visible text never
 * lives in the pure `:core` decision path.
 */
class AndroidAlarmCopy(private val context: Context) : AlarmCopy {

    override fun title(kind: RideAlarmKind, severity: AlarmSeverity): String {
        // Any severity other than CRITICAL gets the warning title.
        val critical = severity == AlarmSeverity.CRITICAL
        return context.getString(
            when (kind) {
                RideAlarmKind.PWM -> if (critical) R.string.alarm_pwm_crit_title else R.string.alarm_pwm_warn_title
                // OVERSPEED uses the same title at every severity.
                RideAlarmKind.OVERSPEED -> R.string.alarm_overspeed_title
                RideAlarmKind.TEMPERATURE -> if (critical) R.string.alarm_temp_crit_title else R.string.alarm_temp_warn_title
                RideAlarmKind.LOW_BATTERY -> if (critical) R.string.alarm_batt_crit_title else R.string.alarm_batt_warn_title
            },
        )
    }

    /**
     * severity is not used here. The value is handed to getString as a format argument, so the
     * resource string decides how it appears.
     */
    override fun body(kind: RideAlarmKind, severity: AlarmSeverity, value: Int): String = context.getString(
        when (kind) {
            RideAlarmKind.PWM -> R.string.alarm_pwm_body
            RideAlarmKind.OVERSPEED -> R.string.alarm_overspeed_body
            RideAlarmKind.TEMPERATURE -> R.string.alarm_temp_body
            RideAlarmKind.LOW_BATTERY -> R.string.alarm_batt_body
        },
        value,
    )
}
