/*
 * Two mutable integer rider settings that implementations read and write directly.
 */
package app.zaldavio.phone.settings

interface RiderSettings {
    var hrMaxBpm: Int

    var riderAge: Int
}
