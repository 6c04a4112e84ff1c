package app.zaldavio.core

/**
 * Lichtzustand: bestätigt, wenn das Rad einen gültigen Rücklesewert liefert,
 * sonst bleibt der optimistisch angenommene Zustand unbestätigt.
 */
data class LampState(val on: Boolean, val confirmed: Boolean) {
    companion object {
        /**
         * A valid flag of null or false falls back to the optimistic, unconfirmed state.
         */
        fun resolve(valid: Boolean?, readback: Boolean?, optimistic: Boolean): LampState =
            if (valid == true && readback != null) LampState(readback, confirmed = true)
            else LampState(optimistic, confirmed = false)
    }
}
