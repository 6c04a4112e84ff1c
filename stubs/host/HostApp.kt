// Stand-in for the host's process start: Robolectric runs every test in one JVM, so the
// process-wide state that a fresh app process would not have is cleared before each test.
package app.zaldavio.stubs

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.lifecycle.ViewModelProvider
import app.zaldavio.phone.RideEngine
import app.zaldavio.phone.accessory.PairedLumpiaStore
import app.zaldavio.phone.charger.WheelChargeProfileStore
import kotlin.coroutines.ContinuationInterceptor

/** The tests' Application (robolectric.properties): each test starts as a fresh process would. */
class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The main looper is emptied between tests; Compose's UI dispatcher would still believe
        // its dispatch is posted and never run again.
        val ui = AndroidUiDispatcher::class.java
        (field(ui, "currentThread").get(null) as ThreadLocal<*>).remove()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) field(ui, flag).setBoolean(main, false)
        // Singletons that would hold the previous test's Application.
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        field(WheelChargeProfileStore::class.java, "INSTANCE").set(null, null)
        field(PairedLumpiaStore::class.java, "instance").set(null, null)
        RideEngine.resetForTest()
        // Animations off, as on a test device: an endless spinner would keep frames coming forever.
        Settings.Global.putFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    private fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
}
