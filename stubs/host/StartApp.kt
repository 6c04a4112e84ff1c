// The README's start command: launches MainActivity under Robolectric, taps the given labels in turn,
// prints the text on screen after each step and writes a PNG. Not a test (its name is outside
// surefire's includes); run it with -Dtest=StartApp. Settings come from -Dstart.* properties.
package app.zaldavio.stubs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.zaldavio.core.UtosAuthConfig
import app.zaldavio.core.ZaldavioAppConfig
import app.zaldavio.phone.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private fun prop(name: String): String? = System.getProperty("start.$name")?.takeIf { it.isNotBlank() }

    @Test
    fun start() {
        prop("server")?.let {
            UtosAuthConfig.setBaseURLOverride(it)
            ZaldavioAppConfig.baseURLOverride = it
        }
        // BLE stand-ins to bring up, ';' between devices, e.g. 'begode:speed=25,battery=80' (FakeDevices).
        prop("device")?.split(';')?.filter { it.isNotBlank() }?.forEach { FakeDevices.bringUp(it) }
        val intent = Intent()
        prop("action")?.let { intent.action = it }
        prop("data")?.let { intent.data = Uri.parse(it) }
        prop("extras")?.split(',')?.filter { it.isNotBlank() }?.forEach {
            val (k, v) = it.split('=', limit = 2).let { p -> p[0].trim() to p.getOrElse(1) { "" }.trim() }
            putTyped(intent, k, v)
        }
        val activity = launchMain(intent)
        val png = File(prop("png") ?: ((System.getProperty("app.build.dir") ?: "target") + "/start.png"))
        try {
            println("[start] ${Ui.texts()}")
            prop("taps")?.split('|')?.filter { it.isNotEmpty() }?.forEach { label ->
                Ui.tap(label)
                settleReal(500)
                println("[tap $label] ${Ui.texts()}")
            }
        } finally {
            Ui.screenshot(activity, png)
            println("[png] ${png.absolutePath}")
        }
    }

    companion object {
        /** An intent extra typed as the debug intents read it: true/false, whole number, decimal, else text. */
        fun putTyped(intent: Intent, key: String, v: String) {
            when {
                v == "true" || v == "false" -> intent.putExtra(key, v.toBoolean())
                v.toIntOrNull() != null -> intent.putExtra(key, v.toInt())
                v.toDoubleOrNull() != null -> intent.putExtra(key, v.toDouble())
                else -> intent.putExtra(key, v)
            }
        }

        /** Lets [ms] pass on the fake clock and on the real one, in step: the app's coroutine delays
         *  run on the real clock under Robolectric (e.g. the boot splash's hold), its frames on the fake one. */
        fun settleReal(ms: Long) {
            val end = System.nanoTime() + ms * 1_000_000
            var left = ms
            while (left > 0 || System.nanoTime() < end) {
                Thread.sleep(10)
                Ui.settle(16)
                left -= 16
            }
        }

        /** Launches MainActivity with [intent] and lets the boot splash run out. Frames follow the
         *  fake clock (a paused Choreographer): otherwise a popup's per-frame polling never lets it idle. */
        fun launch(intent: Intent = Intent()): ActivityController<MainActivity> {
            ShadowChoreographer.setPaused(true)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settleReal(1500) }
        }

        fun launchMain(intent: Intent = Intent()): MainActivity = launch(intent).get()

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
            settleReal(300)
        }
    }
}
