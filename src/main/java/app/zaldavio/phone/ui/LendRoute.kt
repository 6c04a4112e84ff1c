package app.zaldavio.phone.ui

/** Sub-navigation targets of the lending screen. */
internal enum class LendRoute { HUB, BORROW, LEND }
