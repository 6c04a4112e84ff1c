/*
 * Defines six playback and volume commands as plain enum constants.
 */
package app.zaldavio.core

enum class MediaAction {
    PLAY,
    PAUSE,
    NEXT,
    PREVIOUS,
    VOLUME_UP,
    VOLUME_DOWN,
}
