package app.zaldavio.core

import java.util.Locale

/**
 * Formats with the given number of decimals, then strips trailing zeros
 * and a dangling decimal point.
 */
fun num(v: Double, decimals: Int): String {
    // Locale.ROOT always uses '.' as the separator, which the check below relies on.
    var s = "%.${decimals}f".format(Locale.ROOT, v)
    // Without this guard, num(10.0, 0) = "10" would be trimmed to "1".
    if ('.' in s) {
        s = s.trimEnd('0')
        if (s.endsWith('.')) s = s.dropLast(1)
    }
    return s
}

fun optNum(v: Double?, decimals: Int, dash: Boolean = false): String {
    // With dash set, a missing value prints "0". Otherwise it prints nothing.
    if (v == null) return if (dash) "0" else ""
    return num(v, decimals)
}
