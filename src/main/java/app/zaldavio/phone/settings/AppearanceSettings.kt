/*
 * Defines one read-write theme name used by appearance settings.
 */
package app.zaldavio.phone.settings

interface AppearanceSettings {
    var themeName: String
}
