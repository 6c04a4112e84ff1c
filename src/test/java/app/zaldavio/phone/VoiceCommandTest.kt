/*
 * Drives VoiceViewModel through Robolectric's speech recognizer and text-to-speech shadows. Each
 * push-to-talk capture feeds a partial result and then a final result, and the reply is read from
 * lastReply and from what the TTS shadow last spoke. Replies depend on the bound
 * WheelSessionViewModel, which RideRig feeds with frames; commands that reach the wheel show up in
 * rig.wheel.sent. setUp readies TTS, grants the microphone and enables voice before every test.
 * The second test shows that a press is dropped without the grant or with voice off.
 */
package app.zaldavio.phone

import android.Manifest
import android.app.Application
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import app.zaldavio.phone.voice.VoiceViewModel
import app.zaldavio.stubs.AppLaunch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.zaldavio.phone"])
class VoiceCommandTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val rig = RideRig(app)
    /**
     * Created fresh in setUp for each test; voice is bound to it only where a test calls bind.
     */
    private lateinit var vm: WheelSessionViewModel
    private lateinit var voice: VoiceViewModel

    @Before
    fun setUp() {
        vm = WheelSessionViewModel(app)
        voice = VoiceViewModel(app)
        // The speech engine reports ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        voice.setEnabled(true)
    }

    @After
    fun tearDown() = AppLaunch.close()

    /**
     * Wraps one recognition hypothesis in the Bundle shape that the recognizer callbacks deliver.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /**
     * Read afresh on each access, so it always points at the most recently created recognizer.
     */
    private val recognizer get() = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * Null once cleared, until something is spoken again.
     */
    private val spoken: String? get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    /** Hold to talk, hear [sentence], release; returns the reply shown. */
    private fun say(sentence: String): String {
        voice.beginPtt()
        assertTrue(voice.isListening.value)
        // Only the first word goes out as a partial, for example "what" for "what's my battery",
        // and it must show in voice.partial before release.
        recognizer.triggerOnPartialResults(results(sentence.substringBefore(' ')))
        assertEquals(sentence.substringBefore(' '), voice.partial.value)
        // The final result arrives after endPtt, as it does after the user lets go, and listening
        // must be over by then.
        voice.endPtt()
        recognizer.triggerOnResults(results(sentence))
        assertFalse(voice.isListening.value)
        return voice.lastReply.value
    }

    @Test
    fun spokenSentenceReachesTheWheelAndIsAnsweredAloud() {
        voice.bind(vm)
        rig.attach()
        rig.ride(wheelFrame(23.4, battery = 67), 0)

        assertEquals("Battery is 67 percent.", say("what's my battery"))
        assertEquals("Battery is 67 percent.", spoken)
        // The default language asks the recognizer for en-US; after setLanguage("fr") below it
        // asks for fr-FR.
        assertEquals("en-US", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

        assertEquals("Headlight on.", say("turn the headlight on"))
        assertEquals(listOf("headlight true"), rig.wheel.sent)

        // Media commands go to the playing app as key presses or music-stream steps, unanswered.
        val audio = app.getSystemService(AudioManager::class.java)!!
        // A media command returns an empty reply; "next song" shows as one down press and one up
        // press of the media-next key.
        assertEquals("", say("next song"))
        assertEquals(
            listOf(KeyEvent.ACTION_DOWN to KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP to KeyEvent.KEYCODE_MEDIA_NEXT),
            shadowOf(audio).dispatchedMediaKeyEvents.map { it.action to it.keyCode },
        )
        // Starting at volume 5 makes a single "louder" step visible as 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        say("louder")
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        voice.setLanguage("fr")
        assertEquals("Tu roules à 23 kilomètres heure.", say("quelle vitesse"))
        assertEquals("fr-FR", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        assertEquals("Tu roules à 23 kilomètres heure.", spoken)
    }

    @Test
    fun commandsAreRefusedOffLineOrAsPassengerAndRecognizerErrorsEndTheCapture() {
        assertEquals("Not connected to your wheel.", say("horn")) // not bound to a session yet
        voice.bind(vm)
        rig.attach()
        assertEquals("Not connected to your wheel.", say("honk the horn"))
        // Attached, but no frame has arrived yet, so the wheel can't be read.
        assertEquals("I can't read your wheel right now.", say("battery"))

        // At 0.3 km/h the rider counts as stopped, and a battery of 0 is answered as unavailable.
        rig.ride(wheelFrame(0.3, battery = 0), 0)
        assertEquals("You're stopped.", say("how fast"))
        assertEquals("Battery reading isn't available.", say("battery"))
        // The horn is sent to the wheel and answered with an empty reply.
        assertEquals("", say("horn"))
        assertEquals("Sorry, I didn't catch that.", say("sing me a song"))
        vm.setPassengerMode(true)
        assertEquals("You're riding as a passenger — controls stay with the owner.", say("lights off"))
        // "lights off" in passenger mode sent no headlight command.
        assertEquals(listOf("horn", "turn NONE"), rig.wheel.sent) // passenger mode only cancels the turn signal

        // Mic refused mid-capture, then any other recognizer error: listening ends, nothing is said.
        voice.beginPtt()
        // A permission error sets permissionDenied and ends listening. The spoken text is cleared
        // next, so the later null check covers only the second error.
        recognizer.triggerOnError(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS)
        assertTrue(voice.permissionDenied.value)
        assertFalse(voice.isListening.value)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).clearLastSpokenText()
        voice.beginPtt()
        // A new press clears permissionDenied once the grant is in place.
        assertFalse(voice.permissionDenied.value)
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertFalse(voice.isListening.value)
        assertNull(spoken)

        // No microphone grant, or voice off: the press is dropped.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        voice.beginPtt()
        assertTrue(voice.permissionDenied.value)
        assertFalse(voice.isListening.value)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        voice.setEnabled(false)
        voice.beginPtt()
        assertFalse(voice.isListening.value)
    }
}
