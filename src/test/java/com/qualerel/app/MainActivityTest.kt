/*
 * Robolectric tests that launch MainActivity from the launcher intent and check one behaviour each
 * by calling platform callbacks directly. Connectivity comes from shadowed ConnectivityManager
 * capabilities, and page events come from the WebView's client and chrome client. Permission
 * answers come from the result of the system's request activity, and time comes from idling the
 * paused main looper. launch sets connectivity before creating the activity, because the activity
 * reads it during setup. Tests that exercise a second permission first answer the notification
 * request, since answer takes the next pending request.
 */
package com.qualerel.app

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.HapticFeedbackConstants
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.ProgressBar
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** What the app does, each through MainActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same ConnectivityManager the activity gets, so capability changes and registered
     * callbacks made here are visible to it.
     */
    private val cm = app.getSystemService(ConnectivityManager::class.java)
    /**
     * WebResourceRequest is an interface, so a dynamic proxy builds one. Only getUrl and
     * isForMainFrame answer; every other member returns null.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        when (m.name) { "getUrl" -> Uri.parse(url); "isForMainFrame" -> true; else -> null }
    } as WebResourceRequest

    /**
     * Without on, the capability set is empty and lacks NET_CAPABILITY_INTERNET, which reads as
     * offline.
     */
    private fun online(on: Boolean) {
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun launch(on: Boolean = true): MainActivity {
        online(on)
        // First checks that the manifest's launcher entry resolves to MainActivity. setup then
        // drives the activity through create, start, resume and visible.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Answers the oldest open permission request as the system does; gives what it asked for. */
    private fun MainActivity.answer(result: Int): List<String> {
        // A permission request appears as an activity started for result. Its names extra lists
        // what was asked, and the reply gives every name the same result.
        val ask = shadowOf(this).nextStartedActivityForResult.intent
        val names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(this).receiveResult(ask, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        return names.toList()
    }

    /**
     * The main looper is paused, so posted and delayed work runs only here. idleFor moves the
     * clock ms forward and runs whatever falls due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun MainActivity.web() = findViewById<WebView>(R.id.webview)
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The shadow WebView loads nothing, so page completion is signalled by hand for START_URL.
     */
    private fun MainActivity.finishPage() = shadowOf(web()).webViewClient.onPageFinished(web(), MainActivity.START_URL)
    private fun MainActivity.lastJs() = shadowOf(web()).lastEvaluatedJavascript

    @Test fun startLoadsThePageBehindTheLoadingScreen() {
        var a = launch()
        assertEquals(R.style.Theme_App, a.themeResId)
        assertTrue(a.shown(R.id.loading) && a.shown(R.id.logo) && a.shown(R.id.dot1))
        assertEquals(MainActivity.START_URL, shadowOf(a.web()).lastLoadedUrl)
        a.getSharedPreferences("qualerel", Context.MODE_PRIVATE).edit().remove("fcm").commit() // the token is handed over after the CSS
        a.finishPage()
        assertTrue(a.lastJs().contains(MainActivity.NATIVE_CSS))
        // Once the page has finished, one second is enough for the loading screen to go.
        idle(1000)
        assertTrue(!a.shown(R.id.loading) && !a.shown(R.id.offline))
        shadowOf(a.web()).webChromeClient.onProgressChanged(a.web(), 40)
        assertTrue(a.shown(R.id.progress) && a.findViewById<ProgressBar>(R.id.progress).progress == 40)

        // This launch's page never finishes. At 12 s the tagline switches to the slow text, and at
        // 12 s plus 18 s, 30 s in all, the offline screen shows the server text.
        a = launch()
        idle(12_000)
        assertEquals(a.getString(R.string.loading_slow), a.text(R.id.loadTagline))
        idle(18_000)
        assertTrue(a.shown(R.id.offline))
        assertEquals(a.getString(R.string.server_sub), a.text(R.id.offSub))
    }

    @Test fun offlineScreenAndRetry() {
        val a = launch(on = false)
        assertTrue(a.shown(R.id.offline))
        assertEquals(a.getString(R.string.offline_sub), a.text(R.id.offSub))
        a.findViewById<View>(R.id.retry).performClick()
        // While still offline, retry keeps the offline screen and loads no URL.
        idle(500)
        assertTrue(a.shown(R.id.offline))
        assertNull(shadowOf(a.web()).lastLoadedUrl)

        // Once online, retry shows the checking label and loads START_URL at once, with no idling.
        online(true)
        a.findViewById<View>(R.id.retry).performClick()
        assertEquals(a.getString(R.string.checking), a.text(R.id.retry))
        assertTrue(!a.shown(R.id.offline) && a.shown(R.id.webview))
        assertEquals(MainActivity.START_URL, shadowOf(a.web()).lastLoadedUrl)

        val client = shadowOf(a.web()).webViewClient
        // A main-frame load error maps to the offline text. An HTTP error such as 503 maps to the
        // server text.
        client.onReceivedError(a.web(), request(MainActivity.START_URL), null)
        assertEquals(a.getString(R.string.offline_sub), a.text(R.id.offSub))
        client.onReceivedHttpError(a.web(), request(MainActivity.START_URL), WebResourceResponse(null, null, 503, "Unavailable", null, null))
        assertTrue(a.shown(R.id.offline))
        assertEquals(a.getString(R.string.server_sub), a.text(R.id.offSub))
    }

    @Test fun connectivityChanges() {
        val a = launch(on = false)
        // single() also asserts that launch registered exactly one callback.
        val callback = shadowOf(cm).networkCallbacks.single()
        val network = cm.activeNetwork!!
        online(true)
        // Callbacks post to the main handler, so idle runs them before the checks.
        callback.onAvailable(network)
        idle()
        assertTrue(!a.shown(R.id.offline))
        assertEquals(MainActivity.START_URL, shadowOf(a.web()).lastLoadedUrl)

        a.finishPage()
        idle(1000)
        val banner = a.findViewById<TextView>(R.id.banner)
        // After the page has loaded, a lost network shows the banner at translationY 0 rather than
        // the offline screen. Regaining it switches the text, and about two seconds later the
        // banner slides up to a negative translationY.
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

    @Test fun pushToken() {
        val a = launch()
        idle()
        val token = a.getSharedPreferences("qualerel", Context.MODE_PRIVATE).getString("fcm", "")!!
        // The token sits inside single quotes. It is URL-safe Base64 without padding, so it holds
        // no quote.
        val handOver = "window.onFcmToken&&window.onFcmToken('$token')"
        assertTrue(token.isNotEmpty())
        assertEquals(handOver, a.lastJs())
        assertEquals(token, (shadowOf(a.web()).getJavascriptInterface("QualeRelApp") as MainActivity.Bridge).getFcmToken())
        // Another script runs and the page finishes again. The hand-over is sent again after the
        // CSS, so it is once more the last script.
        a.web().evaluateJavascript("other()", null)
        a.finishPage()
        assertEquals(handOver, a.lastJs())
        // The notification request made at launch is still pending; it is answered here.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), a.answer(PackageManager.PERMISSION_GRANTED))
    }

    @Test fun voiceBridge() {
        val a = launch()
        a.answer(PackageManager.PERMISSION_DENIED) // notifications
        val voice = shadowOf(a.web()).getJavascriptInterface("AndroidVoice") as VoiceBridge
        // A denial, then a grant, each after a fresh start. No recognizer exists in either round,
        // because the permission was missing when start ran, and each answer shows its own toast.
        for ((result, toast) in listOf(PackageManager.PERMISSION_DENIED to R.string.mic_denied, PackageManager.PERMISSION_GRANTED to R.string.mic_allowed)) {
            voice.start("en-US")
            idle()
            assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertEquals(listOf(Manifest.permission.RECORD_AUDIO), a.answer(result))
            assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        // With the permission already held, start builds a recognizer and passes the language
        // through EXTRA_LANGUAGE.
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO)
        voice.start("it-IT")
        idle()
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals("it-IT", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("it's \"here\""))
        })
        // The expected script shows the double-quoted, escaped literal.
        assertEquals("window.onVoiceResult&&window.onVoiceResult(\"it's \\\"here\\\"\")", a.lastJs())
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        assertEquals("window.onVoiceError&&window.onVoiceError(7)", a.lastJs())
    }

    @Test fun linkRouting() {
        val a = launch()
        fun route(url: String) = shadowOf(a.web()).webViewClient.shouldOverrideUrlLoading(a.web(), request(url))
        // The app host with or without www, and a supabase.co subdomain, stay in the WebView
        // (false). Other hosts and schemes go out as ACTION_VIEW (true).
        for (url in listOf("https://app-host.example/x", "http://www.app-host.example/", "https://abc.supabase.co/auth")) assertFalse(url, route(url))
        for (url in listOf("https://notapp-host.example/", "mailto:a@b.example")) {
            assertTrue(url, route(url))
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, intent.action to intent.dataString)
        }
        // checkActivities(true) makes startActivity throw when nothing resolves the intent. The
        // tel link must still count as handled without a crash.
        shadowOf(a.application).checkActivities(true)
        assertTrue(route("tel:123")) // no app handles it: nothing crashes
    }

    @Test fun pageBridge() {
        val a = launch()
        idle()
        val bridge = shadowOf(a.web()).getJavascriptInterface("QualeRelApp") as MainActivity.Bridge
        bridge.setUserUid("u-42")
        assertEquals("u-42", bridge.getUserUid())
        // With the stored token removed, the bridge answers an empty string, not null.
        a.getSharedPreferences("qualerel", Context.MODE_PRIVATE).edit().remove("fcm").commit()
        assertEquals("", bridge.getFcmToken())
        // The haptic runs through the main looper, so idle runs it before the decor view is
        // checked.
        bridge.haptic()
        idle()
        assertEquals(HapticFeedbackConstants.VIRTUAL_KEY, shadowOf(a.window.decorView).lastHapticFeedbackPerformed())
    }

    @Test fun geolocation() {
        val a = launch()
        a.answer(PackageManager.PERMISSION_DENIED) // notifications
        val answers = mutableListOf<Boolean>()
        val callback = GeolocationPermissions.Callback { _, allow, _ -> answers += allow }
        // Each prompt asks for both location permissions. The denial answers the callback false
        // and the grant answers true.
        for (result in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            shadowOf(a.web()).webChromeClient.onGeolocationPermissionsShowPrompt("https://app-host.example", callback)
            assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), a.answer(result))
        }
        // With fine location already held, the prompt answers true without a new request, giving
        // false, true, true.
        shadowOf(a).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(a.web()).webChromeClient.onGeolocationPermissionsShowPrompt("https://app-host.example", callback)
        assertEquals(listOf(false, true, true), answers)
    }

    @Test fun fileUpload() {
        val a = launch()
        a.answer(PackageManager.PERMISSION_DENIED) // notifications
        val picked = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // the WebView engine's parser of the picker's result, which Robolectric lacks: the picked Uri or null
        val statics = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.takeIf { args[0] == Activity.RESULT_OK }?.let { arrayOf(it) }
        }
        // WebViewFactory's provider singleton is set by reflection so the picker result reaches
        // the proxy parser. It is reset to null afterwards so later tests find no provider.
        val engine = WebViewFactory::class.java.getDeclaredField("sProviderInstance").apply { isAccessible = true }
        engine.set(null, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics })
        val file = Uri.parse("content://files/1")
        // OK with data yields [file] and a cancel yields null, so the expected list is [[file],
        // null].
        for ((code, data) in listOf(Activity.RESULT_OK to Intent().setData(file), Activity.RESULT_CANCELED to null)) {
            assertTrue(shadowOf(a.web()).webChromeClient.onShowFileChooser(a.web(), { picked += it?.toList() }, params))
            val pick = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(a).receiveResult(pick.intent, code, data)
        }
        engine.set(null, null)
        assertEquals(listOf(listOf(file), null), picked)
    }

    @Test fun back() {
        val a = launch()
        val web = shadowOf(a.web())
        // With history, back goes back in the WebView. Without it, the first press shows a toast
        // and a second press soon after finishes the activity.
        web.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(a.getString(R.string.back_again), ShadowToast.getTextOfLatestToast())
        // Real time passes here, not looper time. The earlier press lapses, so the next press only
        // shows the toast again and the one after finishes.
        Thread.sleep(2100)
        a.onBackPressedDispatcher.onBackPressed()
        assertFalse(a.isFinishing)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)

        // While the offline screen shows, back does not navigate the WebView even when it reports
        // history.
        val b = launch(on = false)
        shadowOf(b.web()).setCanGoBack(true)
        b.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(b.web()).goBackInvocations)
    }

    @Test fun recreationAndTeardown() {
        online(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The pushed entry must still be the current item after recreate.
        shadowOf(controller.get().web()).pushEntryToHistory("https://app-host.example/deep")
        controller.recreate()
        assertEquals("https://app-host.example/deep", controller.get().web().copyBackForwardList().currentItem?.url)
        val gone = controller.get()
        // Returning true claims the crashed renderer was handled. After idling, the controller
        // holds a new activity and the old one is destroyed.
        assertTrue(shadowOf(gone.web()).webViewClient.onRenderProcessGone(gone.web(), null))
        idle()
        val a = controller.get()
        assertTrue(a !== gone && gone.isDestroyed)
        shadowOf(a).grantPermissions(Manifest.permission.RECORD_AUDIO)
        (shadowOf(a.web()).getJavascriptInterface("AndroidVoice") as VoiceBridge).start("en")
        idle()
        // Teardown must unregister the network callback, destroy the recognizer that start
        // created, and destroy the WebView.
        controller.destroy()
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed)
        assertTrue(shadowOf(a.web()).wasDestroyCalled())
    }
}
