/*
 * Declares a fixed, ordered catalog of ten Tutorial definitions for the phone app as plain data,
 * with no logic of its own. Each Tutorial has a string id, a title and an outro resource, a
 * TutorialTrigger and a whenSafe flag. The trigger is FirstOpen, Manual, or FirstView with a
 * screen name such as "ride" or "devices". Each TutorialStep has a dotted target key such as
 * "ride.speed" (or null), a text resource, and optionally a TutorialGesture and a cue resource.
 * The ids are the strings that TutorialSeenPrefs builds its seen-flag keys from.
 */
package app.zaldavio.phone.tutorial

import app.zaldavio.core.Tutorial
import app.zaldavio.core.TutorialGesture
import app.zaldavio.core.TutorialStep
import app.zaldavio.core.TutorialTrigger
import app.zaldavio.phone.R

/**
 * The step-by-step teaching library: each tutorial names its trigger,
 * whether it waits until riding is safe, its spotlight steps (target, text,
 * optional gesture and "try it" cue) and its closing line.
 */
object TutorialLibrary {

    /**
     * Ids must stay unique: TutorialSeenPrefs keys seen state by id alone, so two entries with the
     * same id would share one flag. The shown ids are all distinct. Two entries, "ride-hud" and
     * "controls", both use FirstView("ride") with whenSafe = true, so any lookup by trigger finds
     * two matches, and "ride-hud" comes first in this list. A target may repeat across steps, as
     * "ride.pwm" does twice in a row. All three "watch" steps have a null target, and
     * "firmware-update" is the only entry with the Manual trigger.
     */
    val all: List<Tutorial> = listOf(
        // 1 — first open
        Tutorial(
            id = "welcome",
            titleRes = R.string.tut_welcome_title,
            trigger = TutorialTrigger.FirstOpen,
            whenSafe = false,
            steps = listOf(
                TutorialStep(null, R.string.tut_welcome_s1),
                TutorialStep(
                    "ride.status", R.string.tut_welcome_s2,
                    gesture = TutorialGesture.TAP,
                ),
                TutorialStep("ride.statusBar", R.string.tut_welcome_s3),
                TutorialStep(null, R.string.tut_welcome_s4),
            ),
            outroRes = R.string.tut_welcome_outro,
        ),
        // 2 — account / sign-in
        Tutorial(
            id = "signin",
            titleRes = R.string.tut_signin_title,
            trigger = TutorialTrigger.FirstView("account"),
            whenSafe = false,
            steps = listOf(
                TutorialStep(
                    "account.signIn", R.string.tut_signin_s1,
                    gesture = TutorialGesture.TAP,
                ),
                TutorialStep("account.dataNote", R.string.tut_signin_s2),
                TutorialStep(null, R.string.tut_signin_s3),
            ),
            outroRes = R.string.tut_signin_outro,
        ),
        // 3 — ride HUD glance
        Tutorial(
            id = "ride-hud",
            titleRes = R.string.tut_ride_hud_title,
            trigger = TutorialTrigger.FirstView("ride"),
            whenSafe = true,
            steps = listOf(
                TutorialStep("ride.speed", R.string.tut_ride_hud_s1),
                TutorialStep("ride.battery", R.string.tut_ride_hud_s2),
                TutorialStep("ride.pwm", R.string.tut_ride_hud_s3),
                TutorialStep("ride.pwm", R.string.tut_ride_hud_s4),
                TutorialStep("ride.statusBar", R.string.tut_ride_hud_s5),
            ),
            outroRes = R.string.tut_ride_hud_outro,
        ),
        // 4 — controls (gesture cues)
        Tutorial(
            id = "controls",
            titleRes = R.string.tut_controls_title,
            trigger = TutorialTrigger.FirstView("ride"),
            whenSafe = true,
            steps = listOf(
                TutorialStep(
                    "ride.gestureArea", R.string.tut_controls_s1,
                    gesture = TutorialGesture.SWIPE_LEFT,
                    cueRes = R.string.tut_controls_cue1,
                ),
                TutorialStep(
                    "ride.gestureArea", R.string.tut_controls_s2,
                    gesture = TutorialGesture.SWIPE_UP,
                    cueRes = R.string.tut_controls_cue2,
                ),
                TutorialStep(
                    "ride.gestureArea", R.string.tut_controls_s3,
                    gesture = TutorialGesture.LONG_PRESS,
                    cueRes = R.string.tut_controls_cue3,
                ),
                TutorialStep(
                    "ride.gestureArea", R.string.tut_controls_s4,
                    gesture = TutorialGesture.QUAD_TAP,
                    cueRes = R.string.tut_controls_cue4,
                ),
                TutorialStep("ride.gestureArea", R.string.tut_controls_s5),
            ),
            outroRes = R.string.tut_controls_outro,
        ),
        // 5 — themes
        Tutorial(
            id = "themes",
            titleRes = R.string.tut_themes_title,
            trigger = TutorialTrigger.FirstView("appearance"),
            whenSafe = false,
            steps = listOf(
                TutorialStep("appearance.layout", R.string.tut_themes_s1),
                TutorialStep("appearance.skin", R.string.tut_themes_s2),
                TutorialStep("appearance.watchSync", R.string.tut_themes_s3),
            ),
            outroRes = R.string.tut_themes_outro,
        ),
        // 6 — accessories
        Tutorial(
            id = "accessories",
            titleRes = R.string.tut_accessories_title,
            trigger = TutorialTrigger.FirstView("devices"),
            whenSafe = false,
            steps = listOf(
                TutorialStep(
                    "devices.nearby", R.string.tut_accessories_s1,
                    gesture = TutorialGesture.TAP,
                ),
                TutorialStep(
                    "devices.pairedRow", R.string.tut_accessories_s2,
                    gesture = TutorialGesture.TAP,
                ),
                TutorialStep("devices.findMy", R.string.tut_accessories_s3),
                TutorialStep("devices.safetyNote", R.string.tut_accessories_s4),
            ),
            outroRes = R.string.tut_accessories_outro,
        ),
        // 7 — firmware update (manual / on-demand only)
        Tutorial(
            id = "firmware-update",
            titleRes = R.string.tut_firmware_update_title,
            trigger = TutorialTrigger.Manual,
            whenSafe = false,
            steps = listOf(
                TutorialStep("devices.firmware", R.string.tut_firmware_update_s1),
                TutorialStep(
                    null, R.string.tut_firmware_update_s2,
                    gesture = TutorialGesture.TAP,
                ),
                TutorialStep(null, R.string.tut_firmware_update_s3),
            ),
            outroRes = R.string.tut_firmware_update_outro,
        ),
        // 8 — rides tab
        Tutorial(
            id = "rides",
            titleRes = R.string.tut_rides_title,
            trigger = TutorialTrigger.FirstView("rides"),
            whenSafe = false,
            steps = listOf(
                TutorialStep(
                    "rides.recordControl", R.string.tut_rides_s1,
                    gesture = TutorialGesture.TAP,
                    cueRes = R.string.tut_rides_cue1,
                ),
                TutorialStep("rides.statsRow", R.string.tut_rides_s2),
                TutorialStep(
                    "rides.gpsToggle", R.string.tut_rides_s3,
                    gesture = TutorialGesture.TAP,
                    cueRes = R.string.tut_rides_cue3,
                ),
                TutorialStep("rides.syncIndicator", R.string.tut_rides_s4),
            ),
            outroRes = R.string.tut_rides_outro,
        ),
        // 9 — watch
        Tutorial(
            id = "watch",
            titleRes = R.string.tut_watch_title,
            trigger = TutorialTrigger.FirstView("watch"),
            whenSafe = true,
            steps = listOf(
                TutorialStep(
                    null, R.string.tut_watch_s1,
                    gesture = TutorialGesture.LONG_PRESS,
                    cueRes = R.string.tut_watch_cue1,
                ),
                TutorialStep(null, R.string.tut_watch_s2, gesture = TutorialGesture.SWIPE_LEFT),
                TutorialStep(null, R.string.tut_watch_s3, gesture = TutorialGesture.LONG_PRESS),
            ),
            outroRes = R.string.tut_watch_outro,
        ),
        // 10 — app settings
        Tutorial(
            id = "settings",
            titleRes = R.string.tut_settings_title,
            trigger = TutorialTrigger.FirstView("settings"),
            whenSafe = false,
            steps = listOf(
                TutorialStep("settings.section", R.string.tut_settings_s1, gesture = TutorialGesture.TAP),
                TutorialStep("settings.brightness", R.string.tut_settings_s2),
                TutorialStep("settings.help", R.string.tut_settings_s3, gesture = TutorialGesture.TAP),
            ),
            outroRes = R.string.tut_settings_outro,
        ),
    )
}
