package app.zaldavio.core

/** Pure decision logic for how alarms can reach the rider. */
object AlarmReachability {

    fun of(
        hasVibrator: Boolean,
        alarmVolumeAudible: Boolean,
        buzzObservedFailing: Boolean = false,
        wristCanBuzz: Boolean? = null,
    ): AlarmReach {
        // A vibrator seen failing counts the same as having no vibrator.
        val working = hasVibrator && !buzzObservedFailing
        if (working && alarmVolumeAudible) return AlarmReach.FULL
        // Phone legs are checked before the wrist, which is consulted only when both fail.
        if (working) return AlarmReach.TACTILE_ONLY
        if (alarmVolumeAudible) return AlarmReach.AUDIBLE_ONLY
        // The wrist only counts when it is affirmatively known to buzz; null means unknown.
        if (wristCanBuzz == true) return AlarmReach.WRIST_ONLY
        // Example: no vibrator, muted volume and wristCanBuzz null give SILENT, not WRIST_ONLY.
        return AlarmReach.SILENT
    }

    /** Warn only when alarms are enabled and the reach is anything less than [AlarmReach.FULL]. */
    fun shouldWarn(reach: AlarmReach, alarmsEnabled: Boolean): Boolean =
        alarmsEnabled && reach != AlarmReach.FULL

    /** The wrist's buzz verdict: the last report while the link is affirmably up, otherwise null (unknown). */
    fun wristAnswer(linkAffirmablyUp: Boolean, lastReported: Boolean?): Boolean? =
        if (linkAffirmablyUp) lastReported else null
}
