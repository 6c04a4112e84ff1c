// Stand-in for the host's launcher and activity manager: starts MainActivity as a tap on the app's
// icon would, hands the running activity new intents, and closes what a test started.
package app.zaldavio.stubs

import android.content.Intent
import android.os.Looper
import app.zaldavio.phone.MainActivity
import app.zaldavio.phone.RideEngine
import org.robolectric.Robolectric
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

object AppLaunch {
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /** Launches MainActivity with [intent] and lets the boot splash run out (its hold is a real-time delay).
     *  Frames follow the fake clock, one per frame interval (a paused Choreographer): otherwise the host
     *  answers each vsync at once, and an endless animation or a popup's per-frame layout never lets the
     *  looper idle. */
    fun launch(intent: Intent = Intent()): ActivityController<MainActivity> {
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java, intent).also { started += it }.setup()
            .also { Ui.settleReal(1500) }
    }

    /** Hands [intent] to the running activity (onNewIntent). A recreate it asks for keeps the activity's
     *  intent, as on a device, and runs with frames unpaused: Robolectric's recreate needs the new
     *  window laid out at once. */
    fun newIntent(controller: ActivityController<MainActivity>, intent: Intent) {
        ShadowChoreographer.setPaused(false)
        try {
            controller.newIntent(intent)
            ReflectionHelpers.setField(controller, "intent", controller.get().intent)
            Shadows.shadowOf(Looper.getMainLooper()).idle()
        } finally {
            ShadowChoreographer.setPaused(true)
        }
        Ui.settleReal(300)
    }

    /** Closes the activities this test launched, stops the engine and lets the looper drain, so nothing
     *  of this test runs on into the next. */
    fun close() {
        started.asReversed().forEach { it.close() }
        started.clear()
        RideEngine.resetForTest()
        Ui.settle(200)
    }
}
