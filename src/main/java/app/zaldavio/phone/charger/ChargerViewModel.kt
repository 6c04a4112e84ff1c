package app.zaldavio.phone.charger

import android.app.Application
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.zaldavio.core.CaptureUiState
import app.zaldavio.core.ChargePlan
import app.zaldavio.core.ChargeSession
import app.zaldavio.core.ChargerCaptureUpload
import app.zaldavio.core.KatasAdoptionStore
import app.zaldavio.core.KatasLendGrant
import app.zaldavio.core.KatasLendRequest
import app.zaldavio.core.KatasLendingStore
import app.zaldavio.core.KatasNaming
import app.zaldavio.core.OkHttpNetClient
import app.zaldavio.core.WheelChargeProfile
import app.zaldavio.core.runCaptureUpload
import app.zaldavio.phone.auth.EncryptedTokenStore
import app.zaldavio.transport.DiscoveredCharger
import app.zaldavio.transport.KatasChargerSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Charger surface. Owns the GATT [KatasChargerSession], the adopted/lent stores and their
 * detector, and the multi-wheel profile store.
 */
class ChargerViewModel(app: Application) : AndroidViewModel(app) {
    val charger = KatasChargerSession(app, viewModelScope)
    val profiles = WheelChargeProfileStore.get(app)
    /**
     * Declared after charger because the detector is built on it. The init callbacks below read
     * adoption and lending when they fire.
     */
    val detector = ChargerDetector(charger, viewModelScope)

    // Personal adoption, fed into detection so an adopted charger is recognized without a lend flow.
    val adoption = KatasAdoptionStore(KatasAdoptionPrefs(app))
    val lending = KatasLendingStore(KatasLendingPrefs(app))

    val state = charger.state
    val discovered = charger.discovered
    val connectedName = charger.connectedName
    val connectedAddress = charger.connectedAddress
    val voltage = charger.voltageFlow
    val profileList = profiles.profiles
    val detected = detector.detected
    val nearbyKatas = detector.nearbyKatas
    val borrowGrant = lending.borrowGrant

    // Opt-in charger-frame capture.
    private val captureUploader = ChargerCaptureUpload(
        OkHttpNetClient(),
        accessToken = { EncryptedTokenStore(getApplication()).load()?.accessToken },
    )
    private val _captureState = MutableStateFlow<CaptureUiState>(CaptureUiState.Off)
    val captureState = _captureState.asStateFlow()

    init {
        // Adopted chargers count as ours.
        detector.isMine = { adoption.isMine(it) }
        // While borrowing, the detector tracks the borrowed charger's name.
        detector.borrowActiveName = { lending.activeBorrowChargerName() }
        // When the charger is lost, end the borrow and refresh the nearby chargers.
        detector.onChargerLost = {
            // Cleared before the refresh so the refresh no longer sees a borrowed charger name
            // through the borrow-active callback.
            lending.clear()
            detector.refreshNearby()
        }
    }

    fun toggleCapture() {
        // Recording is read from the published UI state, not the session. The flag and the state
        // flip together.
        val recording = _captureState.value is CaptureUiState.Recording
        charger.setCapturing(!recording)
        _captureState.value = if (!recording) CaptureUiState.Recording(charger.capture.size) else CaptureUiState.Off
    }

    /** Add a labeled marker to the live capture. */
    fun markCapture(text: String = "reading") {
        charger.markCapture(text)
        // Republishes the frame count so the UI shows the added marker.
        _captureState.value = CaptureUiState.Recording(charger.capture.size)
    }

    fun shareCapture(
        chooserTitle: String,
        stamp: String = captureStamp(),
    ) {
        CaptureExport.share(getApplication(), charger.capture.exportText(charger.connectedName.value), stamp, chooserTitle)
    }

    /**
     * Locale.ROOT keeps the stamp's digits ASCII whatever the device locale.
     */
    private fun captureStamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())

    /** Upload the capture text and publish the resulting state. */
    fun sendCapture() {
        // The text is taken before launching, so frames captured during the upload are not sent. With
        // no frame captured the text is empty, which the uploader refuses as an empty capture.
        val text = if (charger.capture.size == 0) "" else charger.capture.exportText(charger.connectedName.value)
        // Set synchronously so the UI shows Uploading before the coroutine runs.
        _captureState.value = CaptureUiState.Uploading
        viewModelScope.launch { _captureState.value = runCaptureUpload(captureUploader, text) }
    }

    fun startScan() = charger.startScan()

    fun stopScan() = charger.stopScan()

    fun connect(c: DiscoveredCharger) = charger.connect(c.address, c.name)

    fun disconnect() = charger.disconnect()

    /** Adopt a nearby katas under a name derived from [login]. The name is persisted and,
     *  when that charger is connected, set as its advertised name. */
    fun adopt(c: DiscoveredCharger, login: String?): String {
        val name = KatasNaming.name(login ?: "")
        adoption.adopt(c.address, name, c.name)
        // The name is always persisted. It goes on air only when this exact address is the
        // connected one.
        if (charger.isConnected(c.address)) charger.renameOnAir(name)
        detector.refreshNearby()
        return name
    }

    /** Forget an adopted katas. */
    fun forget(deviceId: String) {
        adoption.forget(deviceId)
        detector.refreshNearby()
    }

    /** The charger name this phone lends out.
     *  The adopted katas name when we have one, else whatever we are connected to. */
    fun getLendChargerName(): String = adoption.primary?.name ?: connectedName.value ?: "katas-me"

    /** Stop charging and lend our charger to a friend who asked for it: create a grant for the
     *  request and record it as lent. */
    fun lendGrantFor(request: KatasLendRequest, lenderHandle: String): KatasLendGrant {
        // Charging stops before the grant is created and recorded.
        charger.stopCharging()
        charger.setVoltage(2.0f)
        // The request's nonce is carried into the grant so the grant answers that request.
        val grant = KatasLendGrant.create(getLendChargerName(), lenderHandle, request.borrower, request.nonce)
        lending.recordLend(grant)
        return grant
    }

    /** Accept a lend grant; returns whether it was accepted. */
    fun acceptBorrow(grant: KatasLendGrant): Boolean {
        val accepted = lending.acceptBorrow(grant)
        // Refreshes whether or not the grant was accepted.
        detector.refreshNearby()
        return accepted
    }

    /** Give a borrowed charger back. */
    fun endBorrow() {
        lending.clear()
        detector.refreshNearby()
    }

    /** Add a wheel profile by name + cell count. */
    fun addProfile(name: String, cellCount: Int): WheelChargeProfile? = profiles.add(name, cellCount)

    /** A per-wheel [ChargeSession] for [profile], driven by this shared charger. */
    fun session(profile: WheelChargeProfile): ChargeSession =
        ChargeSession(profile.envelope, profile.name, charger)

    fun start(profile: WheelChargeProfile, plan: ChargePlan) = session(profile).start(plan)

    fun stop(profile: WheelChargeProfile) = session(profile).stop()

    /** Hand the foreground state to the detector. */
    fun onForeground(enabled: Boolean = true) = detector.onForeground(enabled)

    fun onBackground() = detector.onBackground()

    fun dismissDetected() = detector.dismiss()

    /** A short acknowledgement beep once the lend hand-over screen is left. */
    fun playReadyTone() {
        val tone = runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull() ?: return
        tone.startTone(ToneGenerator.TONE_PROP_ACK, 200)
        viewModelScope.launch { delay(400); tone.release() }
    }

    /**
     * Releases the GATT connection when the ViewModel is cleared.
     */
    override fun onCleared() = charger.disconnect()
}
