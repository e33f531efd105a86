package com.qualerel.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast

/** The jobs of `../shared/JOBS.md`, each through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    private val mainFrame = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "isForMainFrame") true else null
    } as WebResourceRequest

    private fun online(on: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun launch(on: Boolean = true): MainActivity {
        online(on)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun MainActivity.web() = findViewById<WebView>(R.id.webview)
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.finishPage() = shadowOf(web()).webViewClient.onPageFinished(web(), MainActivity.START_URL)
    private fun MainActivity.lastJs() = shadowOf(web()).lastEvaluatedJavascript

    @Test fun j1StartLoadsThePageBehindTheLoadingScreen() {
        var a = launch()
        assertEquals(R.style.Theme_App, a.themeResId)
        assertTrue(a.shown(R.id.loading) && a.shown(R.id.logo) && a.shown(R.id.dot1))
        assertEquals(MainActivity.START_URL, shadowOf(a.web()).lastLoadedUrl)
        a.getSharedPreferences("qualerel", 0).edit().remove("fcm").commit() // the token is handed over after the CSS
        a.finishPage()
        assertTrue(a.lastJs().contains(MainActivity.NATIVE_CSS))
        idle(1000)
        assertTrue(!a.shown(R.id.loading) && !a.shown(R.id.offline))
        shadowOf(a.web()).webChromeClient.onProgressChanged(a.web(), 40)
        assertTrue(a.shown(R.id.progress) && a.findViewById<ProgressBar>(R.id.progress).progress == 40)

        a = launch()
        idle(12_000)
        assertEquals(a.getString(R.string.loading_slow), a.text(R.id.loadTagline))
        idle(18_000)
        assertTrue(a.shown(R.id.offline))
        assertEquals(a.getString(R.string.server_sub), a.text(R.id.offSub))
    }

    @Test fun j2OfflineScreenAndRetry() {
        val a = launch(on = false)
        assertTrue(a.shown(R.id.offline))
        assertEquals(a.getString(R.string.offline_sub), a.text(R.id.offSub))
        a.findViewById<View>(R.id.retry).performClick()
        idle(500)
        assertTrue(a.shown(R.id.offline))
        assertNull(shadowOf(a.web()).lastLoadedUrl)

        online(true)
        a.findViewById<View>(R.id.retry).performClick()
        assertEquals(a.getString(R.string.checking), a.text(R.id.retry))
        assertTrue(!a.shown(R.id.offline) && a.shown(R.id.webview))
        assertEquals(MainActivity.START_URL, shadowOf(a.web()).lastLoadedUrl)

        val client = shadowOf(a.web()).webViewClient
        client.onReceivedError(a.web(), mainFrame, null)
        assertEquals(a.getString(R.string.offline_sub), a.text(R.id.offSub))
        client.onReceivedHttpError(a.web(), mainFrame, WebResourceResponse(null, null, 503, "Unavailable", null, null))
        assertTrue(a.shown(R.id.offline))
        assertEquals(a.getString(R.string.server_sub), a.text(R.id.offSub))
    }

    @Test fun j3ConnectivityChanges() {
        val a = launch(on = false)
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = cm.activeNetwork!!
        online(true)
        callback.onAvailable(network)
        idle()
        assertTrue(!a.shown(R.id.offline))
        assertEquals(MainActivity.START_URL, shadowOf(a.web()).lastLoadedUrl)

        a.finishPage()
        idle(1000)
        val banner = a.findViewById<TextView>(R.id.banner)
        callback.onLost(network)
        idle(500)
        assertEquals(a.getString(R.string.no_net_banner), banner.text.toString())
        assertEquals(0f, banner.translationY, 0f)
        callback.onAvailable(network)
        idle(500)
        assertEquals(a.getString(R.string.back_online), banner.text.toString())
        assertEquals(0f, banner.translationY, 0f)
        idle(2000)
        assertTrue(banner.translationY < 0f)
    }

    @Test fun j6PushToken() {
        val a = launch()
        idle()
        val token = a.getSharedPreferences("qualerel", 0).getString("fcm", "")!!
        val handOver = "window.onFcmToken&&window.onFcmToken('$token')"
        assertTrue(token.isNotEmpty())
        assertEquals(handOver, a.lastJs())
        assertEquals(token, (shadowOf(a.web()).getJavascriptInterface("QualeRelApp") as MainActivity.Bridge).getFcmToken())
        a.web().evaluateJavascript("other()", null)
        a.finishPage()
        assertEquals(handOver, a.lastJs())
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun j7VoiceBridge() {
        val a = launch()
        val voice = shadowOf(a.web()).getJavascriptInterface("AndroidVoice") as VoiceBridge
        voice.start("en-US")
        idle()
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val ask = shadowOf(a).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, ask.requestedPermissions.single())
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.mic_denied), ShadowToast.getTextOfLatestToast())

        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO)
        voice.start("it-IT")
        idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("it-IT", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("it's \"here\""))
        })
        assertEquals("window.onVoiceResult&&window.onVoiceResult(\"it's \\\"here\\\"\")", a.lastJs())
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("window.onVoiceError&&window.onVoiceError(7)", a.lastJs())
    }
}
