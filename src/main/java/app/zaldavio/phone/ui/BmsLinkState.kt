package app.zaldavio.phone.ui

/**
 * BMS connection phases for the active direct session: idle, searching for
 * the BMS, connecting to it, and streaming frames.
 */
enum class BmsLinkState { IDLE, SEARCHING, CONNECTING, STREAMING }
