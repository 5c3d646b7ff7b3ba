package it.calmerel.interventi.service

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

@Singleton
class TtsManager @Inject constructor(
    @ApplicationContext val context: Context
) {
    /**
     * Read from the init callback, which the engine calls only after construction, so the lazy
     * value is already set by then.
     */
    private val tts: TextToSpeech by lazy {
        TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                tts.language = Locale.ITALIAN
                ttsok = true
            }
        }
    }

    /**
     * Becomes true only once the engine reports SUCCESS. It stays false if initialization fails.
     */
    var ttsok: Boolean = false

    /** The listener of the latest speek call. */
    private var current: UtteranceProgressListener? = null

    init {
        // Starts the engine initialization right away
        tts
    }

    suspend fun speek(toSpeak: String): Flow<Boolean> = callbackFlow {
        // When the engine is not ready, the flow emits a single false and completes without
        // speaking.
        if (!ttsok) {
            if (!isClosedForSend) {
                trySend(false)
            }
            close()
            return@callbackFlow
        }

        // There is one shared engine, so each call replaces the previous listener. QUEUE_FLUSH
        // also cuts off any utterance still playing.
        val listener = object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
            }

            override fun onDone(utteranceId: String?) {
                trySend(true)
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) {
                trySend(false)
            }
        }
        current = listener
        tts.setOnUtteranceProgressListener(listener)
        // Every call uses the same utterance id, so callbacks cannot tell calls apart.
        tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, null, "KEY_PARAM_UTTERANCE_ID")

        // The flow stays open after onDone until the collector cancels. Removing the listener here
        // stops callbacks into a closed channel, unless a later call has installed its own.
        awaitClose {
            if (current === listener) tts.setOnUtteranceProgressListener(null)
        }
    }
}
