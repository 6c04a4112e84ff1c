package app.zaldavio.phone

import android.provider.Settings
import app.zaldavio.core.EntryGate
import app.zaldavio.phone.tutorial.TutorialLibrary
import app.zaldavio.phone.tutorial.TutorialSeenPrefs
import app.zaldavio.stubs.Ui
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Starts the app on a fresh engine as a returning rider (entry wall, onboarding and tours done) on the ride tab. */
internal fun launchToRideTab(): MainActivity {
    RideEngine.resetForTest()
    val app = RuntimeEnvironment.getApplication()
    // Animations off, so a spinner's endless animation can't keep the main looper busy.
    Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    EntryGateStore(app).resolve(EntryGate.Door.SKIP)
    OnboardingStore(app).hasOnboarded = true
    TutorialSeenPrefs(app).let { seen -> TutorialLibrary.all.forEach { seen.markSeen(it.id) } }
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    Ui.settle(2000)
    return activity
}
