/*
 * Checks that the launcher opens on the login form. It also checks that TtsManager speaks only
 * after its TextToSpeech engine reports a successful init, driving the engine through
 * Robolectric's shadow.
 */
package it.calmerel.interventi

import android.view.View
import android.widget.TextView
import it.calmerel.interventi.service.TtsManager
import it.calmerel.interventi.ui.activity.StartActivity
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.yield
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherOpensTheLoginForm() {
        val activity = Robolectric.buildActivity(StartActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.view<TextView>(R.id.inputEmail).visibility)
        assertEquals(View.VISIBLE, activity.view<TextView>(R.id.inputPassword).visibility)
        assertEquals("Accedi", activity.text(R.id.buttonNext))
    }

    /**
     * Before init, speek emits a single false. After onInit(SUCCESS) it hands the text to the
     * engine, and its first value waits for that utterance to finish.
     */
    @Test
    fun ttsSpeaksOnlyOnceTheEngineIsReady() = runBlocking {
        val tts = TtsManager(App.instance)
        assertEquals(listOf(false), tts.speek("ciao").toList())
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        assertTrue(tts.ttsok)
        val spoken = async { tts.speek("ciao").first() }
        // runBlocking uses one thread, so yielding lets the async coroutine run up to the speak
        // call before the shadow is checked.
        repeat(3) { yield() }
        assertEquals("ciao", shadowOf(engine).lastSpokenText)
        // Reporting onDone for the utterance is expected to make the pending flow emit true.
        shadowOf(engine).utteranceProgressListener.onDone("KEY_PARAM_UTTERANCE_ID")
        assertTrue(spoken.await())
    }
}
