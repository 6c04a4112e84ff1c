package app.zaldavio.phone

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import app.zaldavio.core.AlarmDeliveryRoute
import app.zaldavio.core.AlarmSeverity
import app.zaldavio.core.EntryGate
import app.zaldavio.core.RideAlarmKind
import app.zaldavio.core.TutorialCoordinator
import app.zaldavio.core.UtosAuthConfig
import app.zaldavio.phone.auth.OAuthRedirectBus
import app.zaldavio.phone.charger.WheelChargeProfileStore
import app.zaldavio.phone.settings.AuthState
import app.zaldavio.phone.settings.SettingsViewModel
import app.zaldavio.phone.tutorial.LocalTutorialAnchors
import app.zaldavio.phone.tutorial.LocalTutorialCoordinator
import app.zaldavio.phone.tutorial.TutorialAnchorRegistry
import app.zaldavio.phone.tutorial.TutorialLibrary
import app.zaldavio.phone.tutorial.TutorialOverlayHost
import app.zaldavio.phone.tutorial.TutorialSeenPrefs
import app.zaldavio.phone.ui.BmsLinkState
import app.zaldavio.phone.ui.BootSplashView
import app.zaldavio.phone.ui.EntryDoorsScreen
import app.zaldavio.phone.ui.OnboardingScreen
import app.zaldavio.phone.ui.ReloApp
import app.zaldavio.phone.ui.WheelBmsDebugSamples
import app.zaldavio.phone.ui.WheelBmsScreen
import app.zaldavio.phone.ui.theme.Palette
import app.zaldavio.phone.ui.theme.ReloAccent
import app.zaldavio.phone.ui.theme.ReloTheme
import app.zaldavio.phone.voice.VoiceViewModel

class MainActivity : ComponentActivity() {

    // Registered as a field initializer, ahead of onCreate().
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        // No keepOnScreenCondition is set, so the Android 12+ system splash
        // dismisses immediately and BootSplashView (composed over the UI)
        // owns the whole boot look.
        installSplashScreen()
        // installSplashScreen() has to run before super.onCreate().
        super.onCreate(savedInstanceState)
        // Handled on cold start as well as in onNewIntent, because the redirect can be the intent
        // that launches the activity.
        handleOAuthRedirect(intent)
        // Auto-reconnect on launch.
        RideEngine.get(application).autoReconnectOnLaunch()
        maybeSeedMockRide(intent)
        val screenshotDemo = maybeSeedScreenshotDemo(intent)
        maybeSeedKatasPack(intent)
        maybeFireDebugAlarm(intent)
        // Debug-only: screenshot the wheel-BMS screen without a paired wheel.
        val bmsDebugRequest = isBmsDebugRequest(intent)

        setContent {
            val wheelVm: WheelSessionViewModel = viewModel()
            val settingsVm: SettingsViewModel = viewModel()
            val voiceVm: VoiceViewModel = viewModel()
            val themeName by settingsVm.themeName.collectAsStateWithLifecycle()
            val authState by settingsVm.auth.collectAsStateWithLifecycle()

            // Debug short-circuit: render the wheel BMS screen with sample
            // packs, skipping the entry wall + onboarding so it shows directly.
            if (bmsDebugRequest) {
                // &relay → screenshot the RELAY waiting state.
                val relayPreview = intent?.getBooleanExtra("relay", false) == true
                // &empty → screenshot the connected-but-NO-battery "no data" state.
                val emptyPreview = intent?.getBooleanExtra("empty", false) == true
                ReloTheme {
                    // Keying on both flags throws away the screen's remembered state whenever
                    // either preview flag changes.
                    key(relayPreview, emptyPreview) {
                        val packs = if (emptyPreview) WheelBmsDebugSamples.noPacks
                        else WheelBmsDebugSamples.packs
                        val status = BmsLinkState.STREAMING
                        WheelBmsScreen(
                            packs = packs,
                            state = status,
                            candidates = emptyList(),
                            yielded = false,
                            viaRelay = relayPreview,
                            detailed = true,
                            onStart = {},
                            onConnect = {},
                            onBack = { finish() },
                        )
                    }
                }
                // Leaves setContent early, so this path never composes the entry wall, onboarding
                // or tutorials, and never asks for the notification permission.
                return@setContent
            }

            // First-open entry wall (signin/skip doors); skipped via the SKIP
            // door below or automatically once a sign-in lands.
            val entryStore = remember { EntryGateStore(application) }
            // Evaluated once per saved state, so a sign-in that lands later is handled by the
            // effect below rather than by re-reading the store.
            var showEntryWall by rememberSaveable {
                mutableStateOf(
                    entryStore.needsEntry(
                        signedIn = authState is AuthState.SignedIn,
                    ),
                )
            }
            // Keyed on authState so it re-runs on each auth change. The SIGNIN door is recorded
            // only while the wall is still up, so signing in after SKIP never records a second
            // door.
            LaunchedEffect(authState) {
                if (authState is AuthState.SignedIn && showEntryWall) {
                    entryStore.resolve(EntryGate.Door.SIGNIN)
                    showEntryWall = false
                }
            }

            ReloTheme(accent = ReloAccent.named(themeName)) {
                Surface(Modifier.fillMaxSize(), color = Palette.bg) {
                    val anchors = remember { TutorialAnchorRegistry() }
                    CompositionLocalProvider(LocalTutorialAnchors provides anchors) {
                        // Boot splash. Stays on top as an overlay until it
                        // finishes; the content under it is already composed.
                        var showBootSplash by rememberSaveable { mutableStateOf(true) }
                        // Tutorial coordinator shared with the screens via
                        // LocalTutorialCoordinator.
                        val coordinator = remember {
                            // Held with remember, so recompositions share one coordinator and its
                            // anchors.
                            TutorialCoordinator(
                                library = TutorialLibrary.all,
                                seen = TutorialSeenPrefs(application),
                            ).also { it.screenshotMode = screenshotDemo }
                        }
                        // Onboarding gates on the raw pref, not coordinator state.
                        val onboarding = remember { OnboardingStore(application) }
                        // Read once from the stored flag. onDone writes the flag before hiding
                        // the screen, so a later launch skips onboarding.
                        var showOnboarding by rememberSaveable {
                            mutableStateOf(!onboarding.hasOnboarded)
                        }
                        CompositionLocalProvider(LocalTutorialCoordinator provides coordinator) {
                            // Announce first-open tutorials only after the entry
                            // wall, boot splash and onboarding have resolved, so
                            // a card never pops in mid-animation. Composed ahead of the
                            // screens, so the first-open tutorial queues before their first-view ones.
                            LaunchedEffect(showEntryWall, showOnboarding, showBootSplash) {
                                // Fires whenever all three walls are down. The effect runs again
                                // if any key changes later, so requestFirstOpen() can be called
                                // more than once.
                                if (!showEntryWall && !showOnboarding && !showBootSplash) {
                                    coordinator.requestFirstOpen()
                                }
                            }
                            when {
                                // Entry wall: the very first thing a fresh
                                // install is asked.
                                showEntryWall -> EntryDoorsScreen(
                                    settingsVm = settingsVm,
                                    onSkip = {
                                        entryStore.resolve(EntryGate.Door.SKIP)
                                        showEntryWall = false
                                    },
                                )
                                // Onboarding shows once the boot splash is gone.
                                showOnboarding && !showBootSplash -> OnboardingScreen(
                                    onDone = {
                                        onboarding.hasOnboarded = true
                                        showOnboarding = false
                                    },
                                    onConnectWheel = { wheelVm.setWheelDirectEnabled(true) },
                                )
                                else -> ReloApp(wheelVm, settingsVm, voiceVm)
                            }
                            // Composed after the `when`, so it draws above whichever screen is
                            // underneath until onFinished clears the flag.
                            if (showBootSplash) {
                                BootSplashView(onFinished = { showBootSplash = false })
                            }
                            // Keep coordinator in sync with whether walls are covering app.
                            LaunchedEffect(showEntryWall, showOnboarding, showBootSplash) {
                                // Reports true while any one of the three walls is up, and false
                                // only once all are down.
                                coordinator.setBehindWall(
                                    showEntryWall || showOnboarding || showBootSplash,
                                )
                            }
                            // Keep coordinator in sync with whether it's currently safe to
                            // announce something (parked or disconnected).
                            val hudState by wheelVm.ui.collectAsStateWithLifecycle()
                            // The speed is read once here so the effect below is keyed on the
                            // value itself, not on the whole UI state.
                            val speedKmh = hudState.liveTelemetry?.speedKmh ?: 0.0
                            val link = hudState.link
                            // Missing telemetry reads as 0.0 km/h, so a link with no speed yet
                            // counts as parked. For example, 1.2 km/h is below 1.5 and counts as
                            // safe, while 1.5 km/h exactly does not.
                            LaunchedEffect(link, speedKmh) {
                                val parked = !hudState.link.isLiveNow ||
                                    speedKmh < PARKED_SPEED_KMH
                                coordinator.setSafe(parked)
                            }
                            TutorialOverlayHost(coordinator = coordinator)
                        }
                        // Notification permission AFTER onboarding finishes —
                        // never request a permission ahead of the explainer.
                        LaunchedEffect(showEntryWall, showOnboarding, showBootSplash) {
                            // Same gate as the tutorial announcement, so the permission dialog
                            // never appears over the entry wall, splash or onboarding.
                            if (!showEntryWall && !showOnboarding && !showBootSplash) {
                                requestNotificationPermission()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, `intent` keeps returning the launch intent, and the debug branch's
        // `relay`/`empty` extras would come from the old one after recreate().
        setIntent(intent)
        handleOAuthRedirect(intent)
        // A seed request arriving while the activity is already up would
        // otherwise deliver but never touch the UI — recreate so the fresh
        // seeded state composes.
        maybeSeedMockRide(intent)
        maybeSeedKatasPack(intent)
        maybeFireDebugAlarm(intent)
        // setIntent above makes the recreated onCreate read this intent, so the BMS extras and
        // seed actions are applied again on the fresh instance. This is why the Katas seed has to
        // be idempotent.
        if (isBmsDebugRequest(intent) || isSeedRequest(intent)) recreate()
    }

    /** Debug-only seed actions (ride seeding, profile seeding, screenshot demo) that change
        visible state, so a delivery via `onNewIntent` needs an explicit
        `recreate()` to show the seeded state. */
    private fun isSeedRequest(intent: Intent?): Boolean {
        // An intent with no action, or a null intent, is never treated as a seed request.
        val action = intent?.action ?: return false
        if (action !in setOf(
                "app.zaldavio.phone.DEBUG_SEED_RIDE",
                "app.zaldavio.phone.DEBUG_SEED_KATAS_PACK",
                "app.zaldavio.phone.DEBUG_SCREENSHOT_DEMO",
            )
        ) return false
        // Both the action check and the debuggable check must pass, so a release build never
        // recreates for a seed action.
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    override fun onResume() {
        super.onResume()
        // Let the OAuth redirect bus know the activity is in the foreground.
        OAuthRedirectBus.onActivityResumed()
    }

    private fun handleOAuthRedirect(intent: Intent?) {
        val uri = intent?.data ?: return
        // Only URIs with the configured callback scheme are forwarded. Any other deep-link data is
        // ignored here.
        if (uri.scheme != UtosAuthConfig.callbackScheme) return
        OAuthRedirectBus.deliver(uri.toString())
    }

    private fun requestNotificationPermission() {
        // Below API 33 POST_NOTIFICATIONS is not a runtime permission, so there is nothing to
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            // The result callback is empty, so a denial changes nothing here.
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private companion object {
        /** Below this speed the wheel counts as parked for tutorial announcements. */
        const val PARKED_SPEED_KMH = 1.5
        /** Fixed name the Katas seed action registers its pack under, so a
         *  re-run can find it instead of adding a duplicate. */
        const val DEBUG_PACK_NAME = "Debug pack (seeded)"
    }

    /** Debug-hook intent: seed a mock ride, no wheel needed — see
        [RideEngine.seedMockRide]. */
    private fun maybeSeedMockRide(intent: Intent?) {
        if (intent?.action != "app.zaldavio.phone.DEBUG_SEED_RIDE") return
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        RideEngine.get(application).seedMockRide()
    }

    /** Debug-hook intent: add the debug charge profile via
     *  [WheelChargeProfileStore.add] unless it already exists.
     *  `--ei cells N` sets the pack size (default 20, clamped to 1..60). */
    private fun maybeSeedKatasPack(intent: Intent?) {
        if (intent?.action != "app.zaldavio.phone.DEBUG_SEED_KATAS_PACK") return
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        // Out-of-range counts are clamped rather than rejected. For example, 80 becomes 60 and 0
        // becomes 1.
        val cells = intent.getIntExtra("cells", 20).coerceIn(1, 60)
        val store = WheelChargeProfileStore.get(application)
        // Idempotent: a second seed run never stacks a duplicate profile
        // (the intent is handled again on every activity creation/recreate).
        if (store.profiles.value.any { it.name == DEBUG_PACK_NAME }) return
        store.add(DEBUG_PACK_NAME, cells)
    }

    private fun isBmsDebugRequest(intent: Intent?): Boolean {
        if (intent?.action != "app.zaldavio.phone.DEBUG_BMS_SCREEN") return false
        // Release builds must never honour a debug forwarder intent.
        return (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    }

    /** Debug-hook intent: fill the screens with fake demo data for
        screenshots — see [RideEngine.seedScreenshotDemo]. */
    private fun maybeSeedScreenshotDemo(intent: Intent?): Boolean {
        if (intent?.action != "app.zaldavio.phone.DEBUG_SCREENSHOT_DEMO") return false
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return false
        RideEngine.get(application).seedScreenshotDemo()
        return true
    }

    /** Debug-hook intent: fire one synthetic safety alarm through
     *  [RideEngine.debugFireAlarm] so the alarm UI can be checked without a
     *  faulting wheel. Extras:
     *  - `kind`: alarm kind tag; default `pwm`, unknown → PWM.
     *  - `severity`: `warning` or anything else → critical; default critical.
     *  - `value`: the raw reading as a double; default `88.0`.
     *  - `route`: `haptic`|`notification` to force a delivery route.
     *  - `delayMs`: fire after this many ms (0..60000); default 0. */
    private fun maybeFireDebugAlarm(intent: Intent?) {
        if (intent?.action != "app.zaldavio.phone.DEBUG_FIRE_ALARM") return
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        // An unknown tag maps to null from `from`, which then falls back to PWM.
        val kind = RideAlarmKind.from(intent.getStringExtra("kind") ?: "pwm")
            ?: RideAlarmKind.PWM
        // A missing extra or any value other than "warning", in any case, yields CRITICAL.
        val severity = when (intent.getStringExtra("severity")?.lowercase()) {
            "warning" -> AlarmSeverity.WARNING
            else -> AlarmSeverity.CRITICAL
        }
        val value = intent.getDoubleExtra("value", 88.0)
        // `route` (optional): absent → the normal delivery route; otherwise
        // the alarm is forced through the named route.
        val route = when (intent.getStringExtra("route")?.lowercase()) {
            "haptic" -> AlarmDeliveryRoute.HAPTIC
            "notification" -> AlarmDeliveryRoute.NOTIFICATION
            else -> null
        }
        // `delayMs` (optional, default 0): fire AFTER N ms instead of
        // synchronously on the intent.
        val delayMs = intent.getIntExtra("delayMs", 0).coerceIn(0, 60_000).toLong()
        val engine = RideEngine.get(application)
        if (delayMs == 0L) {
            engine.debugFireAlarm(kind, severity, value, route)
        } else {
            // Posted on the decor view's handler, so the alarm fires on the main thread after the
            // delay.
            window.decorView.postDelayed(
                { engine.debugFireAlarm(kind, severity, value, route) },
                delayMs,
            )
        }
    }
}
