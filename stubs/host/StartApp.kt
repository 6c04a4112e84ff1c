// The README's start command: launches MainActivity under Robolectric, taps the given labels in turn,
// prints the text on screen after each step and writes a PNG. Not a test (its name is outside
// surefire's includes); run it with -Dtest=StartApp. Settings come from -Dstart.* properties.
package app.zaldavio.stubs

import android.content.Intent
import android.net.Uri
import app.zaldavio.core.UtosAuthConfig
import app.zaldavio.core.ZaldavioAppConfig
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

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
        val activity = AppLaunch.launch(intent).get()
        val png = File(prop("png") ?: ((System.getProperty("app.build.dir") ?: "target") + "/start.png"))
        try {
            println("[start] ${Ui.texts()}")
            prop("taps")?.split('|')?.filter { it.isNotEmpty() }?.forEach { label ->
                Ui.tap(label)
                Ui.settleReal(500)
                println("[tap $label] ${Ui.texts()}")
            }
        } finally {
            Ui.screenshot(activity, png)
            println("[png] ${png.absolutePath}")
            AppLaunch.close()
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
    }
}
