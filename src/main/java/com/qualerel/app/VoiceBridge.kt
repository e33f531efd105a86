/*
 * Lets page script start and stop Android speech recognition, and sends the top phrase or the
 * error code back into the page as JavaScript calls. JavaScript interface methods run on a WebView
 * background thread, so start and stop hop to the UI thread. One recognizer is created on the
 * first start that has the permission and is reused until destroy, which the owner must call to
 * release it.
 */
package com.qualerel.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * The page's `AndroidVoice`: native speech recognition; without the microphone permission
 * [askMic] asks for it and nothing listens. Results and errors go back to the page.
 */
class VoiceBridge(
    private val activity: Activity,
    private val web: WebView,
    private val askMic: () -> Unit
) : RecognitionListener {

    private var recognizer: SpeechRecognizer? = null

    @JavascriptInterface fun start(lang: String) = activity.runOnUiThread {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askMic()
        } else {
            // The recognizer is made only once the permission check passes, with this bridge as
            // its listener. It is kept in the field so later starts reuse it.
            val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(activity).also {
                it.setRecognitionListener(this); recognizer = it
            }
            r.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang))
        }
    }

    @JavascriptInterface fun stop() = activity.runOnUiThread { recognizer?.stopListening() }

    /**
     * After destroy the field is null, so a later start builds a fresh recognizer instead of
     * touching the released one.
     */
    fun destroy() { recognizer?.destroy(); recognizer = null }

    override fun onResults(results: Bundle?) {
        // Only the top-ranked hypothesis is sent. A missing bundle or an empty list returns
        // without calling the page.
        val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: return
        // JSONObject.quote turns the text into a double-quoted, escaped JavaScript string, so
        // speech such as it's "here" cannot break the script. The && guard skips the call when the
        // page defines no handler.
        web.evaluateJavascript("window.onVoiceResult&&window.onVoiceResult(${JSONObject.quote(text)})", null)
    }

    override fun onError(error: Int) {
        // The raw SpeechRecognizer code is passed as a number; for example, ERROR_NO_MATCH arrives
        // as 7.
        web.evaluateJavascript("window.onVoiceError&&window.onVoiceError($error)", null)
    }

    /**
     * The remaining listener callbacks do nothing, so partial results and sound-level changes
     * never reach the page.
     */
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onPartialResults(partialResults: Bundle?) {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
