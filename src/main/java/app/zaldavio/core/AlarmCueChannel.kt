package app.zaldavio.core

/** One way an alarm can reach a person. */
enum class AlarmCueChannel { BUZZ, TONE, NOTIFICATION }
