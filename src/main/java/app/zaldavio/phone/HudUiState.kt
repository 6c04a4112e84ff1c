package app.zaldavio.phone

import app.zaldavio.core.LinkStatus
import app.zaldavio.core.RigTelemetry
import app.zaldavio.core.WheelBrand
import app.zaldavio.phone.session.SessionCaps

/** UI state. Plain data holder + a single derived "live" view. */
data class HudUiState(
    val link: LinkStatus = LinkStatus.NOT_PAIRED,            // wheel
    val hubLink: LinkStatus = LinkStatus.NOT_PAIRED,         // the lumpio hub
    val deviceName: String? = null,
    val address: String? = null,
    val brand: WheelBrand = WheelBrand.UNKNOWN,
    val telemetry: RigTelemetry? = null,
    val caps: SessionCaps = SessionCaps(false, false, false, false),
    val error: String? = null,
) {
    /** Telemetry is only exposed while the link is live; otherwise null. */
    val liveTelemetry: RigTelemetry?
        get() = if (link.isLiveNow) telemetry else null
}
