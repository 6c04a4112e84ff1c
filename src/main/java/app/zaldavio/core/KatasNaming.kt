package app.zaldavio.core

/** Canonical `katas-<name>` charger name. */
object KatasNaming {
    const val prefix = "katas-"

    /** `katas-<sanitised-login>`: lowercased, non-alphanumerics → single dashes,
     *  trimmed, never bare (`katas-me` fallback). */
    fun name(forLogin: String): String {
        val sb = StringBuilder()
        var lastDash = false
        for (ch in forLogin.lowercase()) {
            val c = if (ch.isLetterOrDigit()) ch else '-'
            if (c == '-') {
                // Dashes are skipped at the start and after another dash, so separator runs
                // collapse. For example, "  Ann.B " becomes "ann-b" after trimming.
                if (sb.isEmpty() || lastDash) continue
                lastDash = true
            } else lastDash = false
            sb.append(c)
        }
        var body = sb.toString().trim('-')
        // A login with no letters or digits, including an empty one, maps to katas-me.
        if (body.isEmpty()) body = "me"
        return prefix + body
    }

    /** True if [name] is (case-insensitively) a `katas-` name. */
    fun isKatasName(name: String): Boolean = name.lowercase().startsWith(prefix)
}
