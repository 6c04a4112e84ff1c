/*
 * Tags each logged ChargerFrame's direction with a short raw label for display.
 */
package app.zaldavio.core

enum class ChargerFrameDir(val raw: String) {
    SENT("→chg"),
    RECV("chg→"),
    MARK("MARK"),
}
