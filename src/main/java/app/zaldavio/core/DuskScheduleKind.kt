package app.zaldavio.core

/** Which dusk schedule a rule runs on: sun-based or a fixed time window. */
enum class DuskScheduleKind { SUN, FIXED }
