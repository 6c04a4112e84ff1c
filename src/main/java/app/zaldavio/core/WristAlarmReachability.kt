package app.zaldavio.core

/**
 * Pure decision: should the rider be warned that data alarms aren't reaching the wrist —
 * true only while alarms are enabled and the reach is [AlarmReach.SILENT].
 */
object WristAlarmReachability {

    /**
     * Any reach other than SILENT, or alarms turned off, gives false.
     */
    fun shouldWarn(reach: AlarmReach, alarmsEnabled: Boolean): Boolean =
        alarmsEnabled && reach == AlarmReach.SILENT
}
