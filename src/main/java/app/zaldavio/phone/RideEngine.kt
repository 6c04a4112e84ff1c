package app.zaldavio.phone

import app.zaldavio.transport.GattState

/** True while the GATT link is connected or ready. */
val GattState.isLinkUp: Boolean
    get() = this == GattState.CONNECTED || this == GattState.READY
