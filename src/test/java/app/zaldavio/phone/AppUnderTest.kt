// What the app-level tests share: the app launched past its walls (a fresh install, a returning rider, a
// rider signed in at the stand-in server), the stand-in server, and steps through the Devices and Settings screens.
package app.zaldavio.phone

import android.app.Application
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.zaldavio.core.EntryGate
import app.zaldavio.core.UtosAuthConfig
import app.zaldavio.core.UtosOAuthClient
import app.zaldavio.core.ZaldavioAppConfig
import app.zaldavio.phone.auth.EncryptedTokenStore
import app.zaldavio.phone.tutorial.TutorialLibrary
import app.zaldavio.phone.tutorial.TutorialSeenPrefs
import app.zaldavio.stubs.AppLaunch
import app.zaldavio.stubs.StubServer
import app.zaldavio.stubs.Ui
import org.robolectric.RuntimeEnvironment

internal val application: Application get() = RuntimeEnvironment.getApplication()

/** Taps past onboarding once it shows. */
internal fun skipOnboarding() {
    Ui.find("Get started")
    Ui.tap("Skip")
}

/** Taps past a fresh install's entry wall and the onboarding after it. */
internal fun skipEntryWallAndOnboarding() {
    Ui.tap("Skip — use offline only")
    skipOnboarding()
}

/** Skips a fresh install's entry wall, onboarding and first-open tutorial. */
internal fun skipWalls() {
    skipEntryWallAndOnboarding()
    Ui.settleReal(300)
    Ui.tap("Skip")
}

/** A fresh install launched past the walls. */
internal fun pastWalls(): MainActivity = AppLaunch.launch().get().also { skipWalls() }

private fun markToursSeen() = TutorialSeenPrefs(application).let { seen -> TutorialLibrary.all.forEach { seen.markSeen(it.id) } }

/** A fresh install launched past the entry wall and onboarding, with the guided tours marked seen. */
internal fun launchApp(): MainActivity {
    markToursSeen()
    return AppLaunch.launch().get().also {
        skipEntryWallAndOnboarding()
        Ui.settle(500)
    }
}

/** The app started as a returning rider (entry wall, onboarding and tours done), on the ride tab. */
internal fun launchToRideTab(): MainActivity {
    EntryGateStore(application).resolve(EntryGate.Door.SKIP)
    OnboardingStore(application).hasOnboarded = true
    markToursSeen()
    return AppLaunch.launch().get().also { Ui.settle(2000) }
}

/** The stand-in server, with the app pointed at it through the code's URL override hooks. */
internal object StandIn {
    fun serve(): StubServer = StubServer.start(0).also {
        UtosAuthConfig.setBaseURLOverride(it.url())
        ZaldavioAppConfig.baseURLOverride = it.url()
    }

    /** Closes the app, points it back at its own servers and stops [server]. */
    fun close(server: StubServer) {
        AppLaunch.close()
        UtosAuthConfig.setBaseURLOverride(null)
        ZaldavioAppConfig.baseURLOverride = null
        server.stop()
    }

    /** Launches the app with a session the stand-in issued (as left by an earlier sign-in), the tours
     *  marked seen, on Settings. */
    fun launchSignedIn(server: StubServer, scope: String = UtosAuthConfig.scope): MainActivity {
        markToursSeen()
        val token = server.call("POST", "/__stub/token?scope=" + Uri.encode(scope), null)
        EncryptedTokenStore(application).save(UtosOAuthClient.parseTokenResponse(token))
        return AppLaunch.launch().get().also {
            skipOnboarding()
            Ui.tap("Settings")
        }
    }
}

/** Picks [name] from a scan in the Devices tab. */
internal fun pickDevice(name: String) {
    Ui.tap("Devices")
    Ui.tap("Start scan")
    Ui.tap(name)
    Ui.settle(2000)
}

/** Opens the Settings home's [section] unless open, then the row whose subtitle is [row]. */
internal fun openSetting(section: String, row: String) {
    if (!Ui.shows(row)) Ui.tap(section)
    Ui.tap(row)
}

/** Whether a node's text or content description is [text]. */
internal fun labelled(text: String): (SemanticsNode) -> Boolean = { n ->
    n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
        text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}

internal val aSwitch: (SemanticsNode) -> Boolean = { SemanticsProperties.ToggleableState in it.config }

/** Walks the screen in order: the first node [steps] first accepts, then after it the next step's, …; the last. */
internal fun walk(vararg steps: (SemanticsNode) -> Boolean): SemanticsNode {
    var rest = Ui.nodes()
    var found: SemanticsNode? = null
    for (step in steps) {
        val i = rest.indexOfFirst(step)
        check(i >= 0) { "not on screen; shown: ${Ui.texts()}" }
        found = rest[i]
        rest = rest.drop(i + 1)
    }
    return found!!
}

/** The switch that follows the text [label] on screen. */
internal fun switchAfter(label: String) = walk(labelled(label), aSwitch)

/** Runs [n]'s click action and lets the screen settle. */
internal fun click(n: SemanticsNode) {
    n.config[SemanticsActions.OnClick].action!!()
    Ui.settle(300)
}
