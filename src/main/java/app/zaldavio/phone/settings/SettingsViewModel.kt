package app.zaldavio.phone.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zaldavio.core.LightAutomation
import app.zaldavio.core.OkHttpNetClient
import app.zaldavio.core.RideSyncEngine
import app.zaldavio.core.UtosSignInCoordinator
import app.zaldavio.phone.auth.AuthCancelledException
import app.zaldavio.phone.auth.CustomTabsAuthLauncher
import app.zaldavio.phone.auth.EncryptedTokenStore
import app.zaldavio.phone.rides.AndroidRideStore
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * View model backing the Settings screen: holds the cloud-sync auth state
 * and exposes actions that drive [UtosSignInCoordinator], ride sync and the
 * ride, appearance and light settings.
 */
class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val store = SettingsStore(application)
    private val http = OkHttpNetClient()
    private val tokenStore = EncryptedTokenStore(application)
    private val coordinator = UtosSignInCoordinator(
        http,
        tokenStore,
        CustomTabsAuthLauncher(application),
    )

    /**
     * A stored session starts as SignedIn with no login. Auto-sync needs a login, so nothing syncs
     * until restore supplies one.
     */
    private val _auth = MutableStateFlow<AuthState>(
        if (coordinator.isSignedIn) AuthState.SignedIn(null) else AuthState.SignedOut,
    )
    val auth: StateFlow<AuthState> = _auth.asStateFlow()

    private val _sync = MutableStateFlow<SyncState>(SyncState.Idle)
    val sync: StateFlow<SyncState> = _sync.asStateFlow()
    private var syncJob: Job? = null

    private val _cloudSync = MutableStateFlow(store.cloudSyncEnabled)
    val cloudSyncEnabled: StateFlow<Boolean> = _cloudSync.asStateFlow()

    private val rideStore = AndroidRideStore(application)
    /** Owned domain sub-state (ride & GPS flags). */
    private val rideUi = RideSettingsUiState(store)
    /** Owned domain sub-state (theme). */
    private val appearanceUi = AppearanceSettingsUiState(store)
    /** Owned domain sub-state (light automation). */
    private val lightsUi = LightAutomationSettingsUiState(store)

    init {
        // On launch, `SignedOut` is only the initial state: a previously
        // signed-in user is restored in the background so their identity is
        // known before they ever tap Sync.
        if (coordinator.isSignedIn) {
            viewModelScope.launch {
                // If restore yields nothing, the state stays SignedIn(null) and no background sync
                // runs.
                val identity = coordinator.restore() ?: return@launch
                _auth.value = AuthState.SignedIn(identity.login)
                // If cloud sync is on, kick off a background sync now that we're
                // authenticated — the user never has to tap Sync again.
                if (_cloudSync.value) autoSyncIfEnabled()
            }
        }
    }

    val isConfigured: Boolean get() = coordinator.isConfigured

    /** "Calibrate speed from rides" setting. */
    val speedCalibrationEnabled: StateFlow<Boolean>
        get() = rideUi.speedCalibrationEnabled
    /** "GPS tracking" setting. */
    val gpsTrackingEnabled: StateFlow<Boolean>
        get() = rideUi.gpsTrackingEnabled

    /** App theme choice. */
    val themeName: StateFlow<String>
        get() = appearanceUi.themeName

    /** Light automation settings. */
    val lightAutomation: StateFlow<LightAutomation>
        get() = lightsUi.lightAutomation

    /** Launch the sign-in; result lands in [auth]. Ignored while a sign-in is running. */
    fun signIn() {
        // Stops a second tap from launching a parallel sign-in flow.
        if (_auth.value is AuthState.SigningIn) return
        _auth.value = AuthState.SigningIn
        viewModelScope.launch {
            runCatching { coordinator.signIn() }
                .onSuccess {
                    // A null identity gives SignedIn(null), which later makes autoSyncIfEnabled
                    // return without syncing.
                    _auth.value = AuthState.SignedIn(it?.login)
                    if (_cloudSync.value) autoSyncIfEnabled()
                }
                .onFailure {
                    // Cancelling returns to SignedOut so no error is shown. Every other failure
                    // becomes UNKNOWN.
                    _auth.value = if (it is AuthCancelledException) {
                        AuthState.SignedOut // user cancelled the sign-in
                    } else {
                        AuthState.Failed(AuthFailure.UNKNOWN)
                    }
                }
        }
    }

    /** Sign out and return to [AuthState.SignedOut]. */
    fun signOut() {
        syncJob?.cancel()
        coordinator.signOut()
        _auth.value = AuthState.SignedOut
        // Clears any earlier Done or Error so the card doesn't keep showing the signed-out
        // session's result.
        _sync.value = SyncState.Idle
    }

    /** Toggle cloud sync. Turning it ON syncs immediately if signed in. */
    fun setCloudSyncEnabled(enabled: Boolean) {
        // Persisted first so the choice survives a restart, then published so observers update.
        store.cloudSyncEnabled = enabled
        _cloudSync.value = enabled
        if (enabled) autoSyncIfEnabled()
    }

    /** Run an import-sync in the background if cloud sync is on and signed in. */
    fun autoSyncIfEnabled() {
        if (!_cloudSync.value) return
        // Unlike syncNow, a missing login just skips the sync here instead of reporting
        // NOT_SIGNED_IN.
        val login = (_auth.value as? AuthState.SignedIn)?.login ?: return
        syncNow(login)
    }

    /** Import-sync the signed-in user's ride history into local storage. */
    fun syncNow(login: String? = (_auth.value as? AuthState.SignedIn)?.login) {
        // Syncing is set before the coroutine starts, so a second call made in the meantime
        // returns here instead of running a parallel sync.
        if (_sync.value is SyncState.Syncing) return
        // A null or empty login is treated as signed out.
        if (login.isNullOrEmpty()) {
            _sync.value = SyncState.Error(SyncFailure.NOT_SIGNED_IN)
            return
        }
        _sync.value = SyncState.Syncing
        // A fresh engine is built for each sync. The token lambda runs whenever the engine calls
        // it, so it gets the coordinator's current token then.
        val engine = RideSyncEngine(
            user = login,
            store = rideStore,
            http = http,
            tokenProvider = { coordinator.currentAccessToken() },
        )
        syncJob = viewModelScope.launch {
            runCatching { engine.syncAll() }
                .also { ensureActive() }
                .onSuccess {
                    // Only the list sizes are kept in the state.
                    _sync.value = SyncState.Done(
                        synced = it.synced.size,
                        alreadySynced = it.alreadySynced.size,
                        failed = it.failed.size,
                    )
                }
                .onFailure { _sync.value = SyncState.Error(it.toSyncFailure()) }
        }
    }

    /** Toggle speed calibration from rides. */
    fun setSpeedCalibrationEnabled(enabled: Boolean) {
        rideUi.setSpeedCalibrationEnabled(enabled)
    }

    /** Toggle GPS ride tracking. */
    fun setGpsTrackingEnabled(enabled: Boolean) {
        rideUi.setGpsTrackingEnabled(enabled)
    }

    /** Set the app theme. */
    fun setThemeName(name: String) {
        appearanceUi.setThemeName(name)
    }

    /** Update the light automation settings. */
    fun setLightAutomation(config: LightAutomation) {
        lightsUi.setLightAutomation(config)
    }
}
