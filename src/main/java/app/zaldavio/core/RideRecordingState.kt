package app.zaldavio.core

/** Zustand der Aufnahme-Automatik. */
enum class RideRecordingState { IDLE, RECORDING, PAUSED }
