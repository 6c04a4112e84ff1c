package app.zaldavio.transport

/** Connection lifecycle of the GATT transport. */
enum class GattState { DISCONNECTED, CONNECTING, CONNECTED, READY }
