package app.zaldavio.phone.voice

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import app.zaldavio.core.MediaAction

/**
 * [MediaAction] → Android [AudioManager] media key events / stream volume.
 * Plays/pauses/skips delivered by dispatching `KEYCODE_MEDIA_*` to the system audio
 * session (the active media app responds); volume steps the music stream.
 */
class MediaControl(context: Context) {

    /**
     * Using the application context keeps this long-lived field from holding on to an Activity
     * passed in.
     */
    private val audio = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    fun perform(action: MediaAction) = when (action) {
        MediaAction.PLAY -> key(KeyEvent.KEYCODE_MEDIA_PLAY)
        MediaAction.PAUSE -> key(KeyEvent.KEYCODE_MEDIA_PAUSE)
        MediaAction.NEXT -> key(KeyEvent.KEYCODE_MEDIA_NEXT)
        MediaAction.PREVIOUS -> key(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        MediaAction.VOLUME_UP -> volume(AudioManager.ADJUST_RAISE)
        MediaAction.VOLUME_DOWN -> volume(AudioManager.ADJUST_LOWER)
    }

    /**
     * A full press is a DOWN followed by an UP for the same code. Sending only DOWN would leave
     * the key press incomplete.
     */
    private fun key(code: Int) {
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Moves the music stream one step. FLAG_SHOW_UI shows the system volume slider as feedback.
     */
    private fun volume(direction: Int) =
        audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, AudioManager.FLAG_SHOW_UI)
}
