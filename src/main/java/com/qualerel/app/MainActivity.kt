/*
 * Hosts the web app in a full-screen WebView and adds native layers around it: a splash and an
 * animated loading screen, an offline or server-error screen with retry, a connectivity banner,
 * edge-to-edge insets, and JavaScript bridges for the stored uid, the FCM token, haptics and
 * voice. onCreate wires the views, insets, WebView clients and network callback, then shows the
 * offline screen, restores saved WebView state, or loads START_URL. Page events from the
 * WebViewClient and connectivity callbacks update shared flags (errorShown, pageLoaded,
 * loadingVisible, wasOffline), which decide which overlay is visible and what the back key does.
 * Permission and file-picker results reach the WebView through callbacks kept in fields between
 * the request and its result.
 */
package com.qualerel.app

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

/**
 * QualeRel — a native Android shell around the web app: WebView with a JS bridge,
 * edge-to-edge layout, FCM token, and an offline screen with retry.
 */
class MainActivity : ComponentActivity() {

    /**
     * START_URL is loaded at start-up and on every retry. HOST and any subdomain of it stay inside
     * the WebView, and other hosts open externally.
     */
    companion object {
        const val START_URL = "https://app-host.example/"
        const val HOST = "app-host.example"
        const val KEEP_SCREEN_ON = false
        /**
         * onPageFinished pastes this into a single-quoted JavaScript string, so it must not
         * contain a single quote, backslash or line break. The CSS turns off tap highlight,
         * callout and text selection everywhere except input and textarea fields.
         */
        const val NATIVE_CSS = "*{-webkit-tap-highlight-color:transparent;-webkit-touch-callout:none}" +
            "body{-webkit-user-select:none;user-select:none;overscroll-behavior:none}" +
            "input,textarea{-webkit-user-select:text;user-select:text}"
    }

    /**
     * These are assigned in onCreate before setupInsets and setupWebView run. Touching one earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var web: WebView
    private lateinit var bar: ProgressBar
    private lateinit var content: View
    private lateinit var statusBg: View
    private lateinit var loading: View
    private lateinit var tagline: TextView
    private lateinit var offline: View
    private lateinit var offlineSub: TextView
    private lateinit var retryBtn: Button
    private lateinit var banner: TextView
    private lateinit var net: NetworkMonitor

    /**
     * Runs the delayed loading, timeout and banner work on the main thread. onDestroy clears every
     * pending callback so none fires after the views are destroyed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the infinite loading and offline animators so stopAnims can cancel them. Animators
     * left running here never stop by themselves.
     */
    private val loadAnims = mutableListOf<Animator>()
    private val offAnims = mutableListOf<Animator>()
    /**
     * The WebView's pending file-chooser callback. It must be answered exactly once, either by
     * filePick or by a null cancel in onShowFileChooser.
     */
    private var fileCb: ValueCallback<Array<Uri>>? = null
    /**
     * Kept while the location permission dialog is open, so locPerm can answer the page's
     * geolocation prompt.
     */
    private var geoCb: GeolocationPermissions.Callback? = null
    private var geoOrigin: String? = null
    /**
     * Time in milliseconds of the last back press that showed the "press again" toast.
     */
    private var lastBack = 0L
    /**
     * True while the offline screen is up. It makes onPageFinished ignore loads, stops back from
     * walking history, and makes a reconnect call retry.
     */
    private var errorShown = false
    /**
     * Set when connectivity drops, so the "back online" banner appears only after a real loss.
     */
    private var wasOffline = false
    /**
     * Becomes true after the first finished page, and nothing here resets it. Banners stay hidden
     * until then.
     */
    private var pageLoaded = false
    /**
     * Mirrors whether the loading overlay is up. hideLoading returns early when it is false, and
     * the progress bar only shows while it is false.
     */
    private var loadingVisible = true
    private var voice: VoiceBridge? = null

    // ---------- permission launchers ----------
    private val locPerm = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { res ->
        val granted = res.values.any { it }
        // Location counts as granted if either fine or coarse was allowed. The final false keeps
        // the WebView from remembering the answer, so it asks again later.
        geoCb?.invoke(geoOrigin, granted, false)
        // Cleared so a later result cannot answer a prompt that is already settled.
        geoCb = null
    }

    private val notifPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* optional: user may decline */ }

    /**
     * VoiceBridge launches this through the lambda given in setupWebView. The result is only shown
     * as a toast and is not passed to voice.
     */
    private val micPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) Toast.makeText(this, getString(R.string.mic_denied), Toast.LENGTH_SHORT).show()
        else Toast.makeText(this, getString(R.string.mic_allowed), Toast.LENGTH_SHORT).show()
    }

    /**
     * parseResult gives null on cancel. Passing null still completes the callback, which the
     * WebView needs before it can open another chooser.
     */
    private val filePick = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        val uris = WebChromeClient.FileChooserParams.parseResult(res.resultCode, res.data)
        fileCb?.onReceiveValue(uris)
        fileCb = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate, as the splash library
        // requires.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Fades the splash out over 220 ms, then removes it. Without remove() the splash view
        // would stay attached.
        splash.setOnExitAnimationListener { p ->
            p.view.animate().alpha(0f).setDuration(220).withEndAction { p.remove() }.start()
        }
        setContentView(R.layout.activity_main)

        web = findViewById(R.id.webview)
        bar = findViewById(R.id.progress)
        content = findViewById(R.id.content)
        statusBg = findViewById(R.id.statusBg)
        loading = findViewById(R.id.loading)
        tagline = findViewById(R.id.loadTagline)
        offline = findViewById(R.id.offline)
        offlineSub = findViewById(R.id.offSub)
        retryBtn = findViewById(R.id.retry)
        banner = findViewById(R.id.banner)

        setupInsets()
        setupWebView()
        // NetworkMonitor reports online state through this lambda, and onNetwork chooses the
        // overlay.
        net = NetworkMonitor(this) { online -> onNetwork(online) }
        net.start()

        // Retries only when the monitor says the device is online. The button is disabled and
        // shows the checking text until showOffline resets it. While offline, it shakes the icon
        // instead.
        retryBtn.setOnClickListener {
            if (net.isOnline()) {
                retryBtn.isEnabled = false
                retryBtn.text = getString(R.string.checking)
                retry()
            } else {
                shake(findViewById(R.id.offIcon))
            }
        }

        askNotificationPermission()
        registerFcmToken()

        // Goes back in web history unless the error screen is up. Otherwise two presses within
        // 2000 ms are needed to close. For example, a press at 0 ms shows the toast, 1500 ms
        // finishes, but 2500 ms only shows the toast again.
        onBackPressedDispatcher.addCallback(this) {
            if (web.canGoBack() && !errorShown) web.goBack()
            else {
                if (System.currentTimeMillis() - lastBack < 2000) finish()
                else {
                    lastBack = System.currentTimeMillis()
                    Toast.makeText(this@MainActivity, getString(R.string.back_again), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // showLoading runs first so the overlay and its timers are active in every branch. When
        // offline, showOffline hides the overlay at once. restoreState returns null when nothing
        // was restored, which falls through to loading START_URL.
        showLoading()
        if (!net.isOnline()) showOffline(false)
        else if (savedInstanceState != null && web.restoreState(savedInstanceState) != null) {
            // restored
        } else web.loadUrl(START_URL)
    }

    // ---------- edge-to-edge / status bar ----------
    private fun setupInsets() {
        // Lets content draw behind the system bars. The insets listener below then adds the
        // padding back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ctl = WindowInsetsControllerCompat(window, window.decorView)
        ctl.isAppearanceLightStatusBars = false          // light icons (dark header)
        ctl.isAppearanceLightNavigationBars = true       // dark icons (light nav bar)

        val root = findViewById<View>(R.id.root)
        // The bottom padding is the larger of the navigation bar and the keyboard, so the page
        // sits above the keyboard. For example, 48 and 800 give 800. statusBg takes the status-bar
        // height so it paints behind the bar. Returning the insets passes them on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val sys = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bottom = maxOf(sys.bottom, ime.bottom)
            content.setPadding(0, sys.top, 0, bottom)
            statusBg.layoutParams = statusBg.layoutParams.apply { height = sys.top }
            insets
        }
    }

    // ---------- WebView ----------
    inner class Bridge {
        /**
         * Exposed to the page as window.QualeRelApp. Its methods run on a WebView background
         * thread, which is why haptic posts to the UI thread. The getters return "" when nothing
         * is stored.
         */
        @JavascriptInterface fun setUserUid(uid: String) {
            getSharedPreferences("qualerel", MODE_PRIVATE).edit().putString("uid", uid).apply()
        }
        @JavascriptInterface fun getUserUid(): String =
            getSharedPreferences("qualerel", MODE_PRIVATE).getString("uid", "") ?: ""
        @JavascriptInterface fun getFcmToken(): String =
            getSharedPreferences("qualerel", MODE_PRIVATE).getString("fcm", "") ?: ""
        @JavascriptInterface fun haptic() {
            runOnUiThread { window.decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        // A long press is consumed so no context menu or selection handles appear. Cookies are
        // accepted so sessions persist.
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        web.setBackgroundColor(Color.WHITE)
        web.overScrollMode = View.OVER_SCROLL_NEVER
        web.isVerticalScrollBarEnabled = false
        web.isHorizontalScrollBarEnabled = false
        web.setOnLongClickListener { true }
        CookieManager.getInstance().setAcceptCookie(true)

        // Media may autoplay without a tap, zoom is disabled, and mixed HTTP content is refused on
        // HTTPS pages.
        with(web.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            setGeolocationEnabled(true)
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            builtInZoomControls = false
            setSupportZoom(false)
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setOffscreenPreRaster(true)
        }
        // The page reaches these methods by this global name, so the name must match the one the
        // page calls.
        web.addJavascriptInterface(Bridge(), "QualeRelApp")
        // Native speech recognition bridge; the microphone runtime permission
        // is requested on demand.
        voice = VoiceBridge(this, web) { micPerm.launch(Manifest.permission.RECORD_AUDIO) }
        // The page reaches VoiceBridge as window.AndroidVoice. It gets a lambda that asks for
        // RECORD_AUDIO when needed. The non-null assertion holds because voice was set on the line
        // above.
        web.addJavascriptInterface(voice!!, "AndroidVoice")

        web.webViewClient = object : WebViewClient() {
            // Note: no onReceivedSslError override → default platform TLS validation
            // (never proceed() on bad certs).
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A null request stays in the WebView.
                val u = request?.url ?: return false
                val inApp = (u.scheme == "http" || u.scheme == "https") &&
                    (u.host == HOST || u.host?.endsWith(".$HOST") == true ||
                        u.host == "supabase.co" || u.host?.endsWith(".supabase.co") == true)
                if (inApp) return false // keep in WebView
                openExternal(u)         // everything else goes to an external app
                return true
            }

            // Fires on each main-frame load, not just the first. Each time it injects the CSS,
            // resends the stored token, and hides the loading overlay 250 ms later. The early
            // return keeps the error overlay up.
            override fun onPageFinished(view: WebView?, url: String?) {
                if (errorShown) return
                pageLoaded = true
                // inject native-feel CSS
                view?.evaluateJavascript(
                    "(function(){var s=document.createElement('style');s.innerHTML='$NATIVE_CSS';document.head.appendChild(s);})()", null
                )
                registerStoredToken()
                handler.postDelayed({ hideLoading() }, 250)
            }

            // Only main-frame failures switch to the offline screen, and failed subresources are
            // ignored.
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true) showOffline(false)
            }
            // For example, a main-frame 503 shows the server-down text, while a 404 is left for
            // the page to show.
            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 500) showOffline(true)
            }

            // Recover if the WebView render process is killed → recreate instead of crash.
            override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
                runOnUiThread { recreate() }
                return true
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            // The bar shows only after the loading overlay is gone, so the two never appear
            // together. For example, 60 gives a visible bar and 100 hides it.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                bar.progress = newProgress
                bar.visibility = if (newProgress < 100 && !loadingVisible) View.VISIBLE else View.GONE
            }
            // If fine location is already granted, the prompt is answered at once. Otherwise the
            // callback waits in geoCb until locPerm returns.
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback?.invoke(origin, true, false)
                } else {
                    geoCb = callback; geoOrigin = origin
                    locPerm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                }
            }
            // Any earlier pending callback is cancelled with null before it is replaced. If the
            // intent cannot be built or launched, false tells the WebView no chooser is open.
            override fun onShowFileChooser(view: WebView?, cb: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                fileCb?.onReceiveValue(null); fileCb = cb
                return try { filePick.launch(params!!.createIntent()); true } catch (e: Exception) { fileCb = null; false }
            }
        }
    }

    // ---------- loading screen (animated) ----------
    private fun showLoading() {
        // Cancels a fade that hideLoading may still be running, whose end action would otherwise
        // hide the overlay again. Old timers are removed before new ones are posted so repeated
        // calls do not stack: the slow message appears at 12 s and the server-down fallback at 30
        // s.
        loadingVisible = true
        loading.animate().cancel()
        loading.alpha = 1f
        loading.visibility = View.VISIBLE
        tagline.text = getString(R.string.tagline)
        startLoadingAnim()
        handler.removeCallbacks(slowRunnable)
        handler.removeCallbacks(timeoutRunnable)
        handler.postDelayed(slowRunnable, 12_000)
        handler.postDelayed(timeoutRunnable, 30_000) // safety fallback
    }

    /**
     * Runs only once per showLoading. It fades out over 280 ms, then sets the overlay GONE and
     * stops its animators.
     */
    private fun hideLoading() {
        if (!loadingVisible) return
        loadingVisible = false
        handler.removeCallbacks(slowRunnable)
        handler.removeCallbacks(timeoutRunnable)
        loading.animate().alpha(0f).setDuration(280).withEndAction {
            loading.visibility = View.GONE; stopAnims(loadAnims)
        }.start()
    }

    private val slowRunnable = Runnable { tagline.text = getString(R.string.loading_slow) }
    /**
     * It only acts if the overlay is still up, so a finished page cancels the fallback.
     */
    private val timeoutRunnable = Runnable { if (loadingVisible) showOffline(true) }

    /**
     * Old animators are stopped first so repeated calls do not pile up. The dots rise 10 dp
     * converted to pixels, so density 3 gives -30 px, with start delays of 0, 150 and 300 ms.
     */
    private fun startLoadingAnim() {
        stopAnims(loadAnims)
        val density = resources.displayMetrics.density
        // gentle breathing on the logo
        ObjectAnimator.ofPropertyValuesHolder(findViewById<View>(R.id.logo),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.12f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.12f)
        ).apply {
            duration = 700; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator(); start()
        }.also { loadAnims += it }
        // staggered bouncing dots
        listOf(R.id.dot1, R.id.dot2, R.id.dot3).forEachIndexed { i, id ->
            ObjectAnimator.ofFloat(findViewById<View>(id), View.TRANSLATION_Y, 0f, -10f * density).apply {
                duration = 450; startDelay = i * 150L
                repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE; start()
            }.also { loadAnims += it }
        }
    }

    // ---------- offline / error screen ----------
    private fun showOffline(serverDown: Boolean) {
        // Setting errorShown first makes later onPageFinished calls a no-op. The retry button is
        // re-enabled because a retry click had disabled it.
        errorShown = true
        web.visibility = View.INVISIBLE
        hideBanner()
        hideLoading()
        offlineSub.text = getString(if (serverDown) R.string.server_sub else R.string.offline_sub)
        retryBtn.isEnabled = true; retryBtn.text = getString(R.string.retry)
        offline.alpha = 0f
        offline.visibility = View.VISIBLE
        offline.animate().alpha(1f).setDuration(250).start()
        startOfflineAnim()
    }

    /**
     * Hides at once without a fade and stops the ring and icon animators.
     */
    private fun hideOffline() {
        offline.visibility = View.GONE
        stopAnims(offAnims)
    }

    /**
     * The ring grows from 0.8 to 1.5 while fading from 0.9 to 0 every 1400 ms, restarting each
     * cycle. The icon floats between -8 dp and +8 dp.
     */
    private fun startOfflineAnim() {
        stopAnims(offAnims)
        val density = resources.displayMetrics.density
        // expanding ring pulse
        ObjectAnimator.ofPropertyValuesHolder(findViewById<View>(R.id.offRing),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1.5f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1.5f),
            PropertyValuesHolder.ofFloat(View.ALPHA, 0.9f, 0f)
        ).apply {
            duration = 1400; repeatCount = ValueAnimator.INFINITE
            interpolator = DecelerateInterpolator(); start()
        }.also { offAnims += it }
        // subtle float on icon
        ObjectAnimator.ofFloat(findViewById<View>(R.id.offIcon), View.TRANSLATION_Y, -8f * density, 8f * density).apply {
            duration = 1200; repeatCount = ValueAnimator.INFINITE; repeatMode = ValueAnimator.REVERSE
            interpolator = AccelerateDecelerateInterpolator(); start()
        }.also { offAnims += it }
    }

    /**
     * Offsets are raw pixels, not scaled by density. It is a one-shot 450 ms animation, so it is
     * not tracked in either list.
     */
    private fun shake(v: View) {
        ObjectAnimator.ofFloat(v, View.TRANSLATION_X, 0f, -18f, 18f, -12f, 12f, -6f, 6f, 0f).apply {
            duration = 450; start()
        }
    }

    /**
     * Clearing after cancel keeps the list from growing across restarts.
     */
    private fun stopAnims(list: MutableList<Animator>) { list.forEach { it.cancel() }; list.clear() }

    // ---------- retry / network ----------
    private fun retry() {
        // errorShown is cleared before loading so onPageFinished accepts the new page. showLoading
        // restarts the slow and timeout timers.
        hideOffline(); errorShown = false; web.visibility = View.VISIBLE
        showLoading()
        web.loadUrl(START_URL)
    }

    /**
     * When going offline, it records the drop and shows the offline banner only over a loaded page
     * with no error screen. When coming back online, an error screen triggers retry. Otherwise,
     * after a drop with a loaded page, the back-online banner shows. wasOffline is cleared in both
     * online cases.
     */
    private fun onNetwork(online: Boolean) {
        if (!online) { wasOffline = true; if (pageLoaded && !errorShown) showBanner(false) }
        else { if (errorShown) retry() else if (wasOffline && pageLoaded) showBanner(true); wasOffline = false }
    }

    /**
     * Slides the banner into place. Only the online variant hides itself, after 1600 ms, while the
     * offline one stays until hideBanner.
     */
    private fun showBanner(online: Boolean) {
        banner.text = getString(if (online) R.string.back_online else R.string.no_net_banner)
        banner.setBackgroundColor(Color.parseColor(if (online) "#1F8A4C" else "#33403A"))
        banner.animate().translationY(0f).setDuration(250).start()
        if (online) handler.postDelayed({ hideBanner() }, 1600)
    }
    /**
     * Moves the banner up by its height plus 8 dp. For example, 120 px at density 3 gives -144 px,
     * fully off screen.
     */
    private fun hideBanner() {
        val density = resources.displayMetrics.density
        banner.animate().translationY(-(banner.height + 8 * density)).setDuration(250).start()
    }

    // ---------- notifications ----------
    private fun askNotificationPermission() {
        // Notification permission is only requested at runtime from Android 13 (TIRAMISU) on, and
        // the answer is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * An empty app list means Firebase is not initialised, so getInstance is skipped. The token is
     * saved, then sent on the UI thread because evaluateJavascript needs it. If it arrives before
     * a page exists, registerStoredToken resends it on the next page finish.
     */
    private fun registerFcmToken() {
        try {
            if (FirebaseApp.getApps(this).isNotEmpty()) {
                FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
                    getSharedPreferences("qualerel", MODE_PRIVATE).edit().putString("fcm", t).apply()
                    runOnUiThread { sendTokenToWeb(t) }
                }
            }
        } catch (e: Exception) { /* Firebase not available */ }
    }
    private fun registerStoredToken() {
        // An empty string means no token has been received yet.
        val t = getSharedPreferences("qualerel", MODE_PRIVATE).getString("fcm", "") ?: ""
        if (t.isNotEmpty()) sendTokenToWeb(t)
    }
    private fun sendTokenToWeb(t: String) {
        // Calls window.onFcmToken only if the page defines it. The token is placed verbatim inside
        // single quotes.
        web.evaluateJavascript("window.onFcmToken&&window.onFcmToken('$t')", null)
    }

    private fun openExternal(u: Uri) {
        // Without an app to handle the link, the exception is swallowed and the tap does nothing.
        try { startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (e: Exception) { /* no handler */ }
    }

    /**
     * Saves WebView history into the bundle, which onCreate hands to restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); web.saveState(outState) }
    override fun onDestroy() {
        // Pending callbacks, network monitoring and animators are stopped before the WebView is
        // destroyed, and super.onDestroy comes last.
        handler.removeCallbacksAndMessages(null); net.stop(); stopAnims(loadAnims); stopAnims(offAnims)
        voice?.destroy()
        web.destroy(); super.onDestroy()
    }
}
