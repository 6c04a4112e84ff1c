/*
 * Defines one read-write flag turning cloud sync on or off.
 */
package app.zaldavio.phone.settings

interface AccountSettings {
    var cloudSyncEnabled: Boolean
}
