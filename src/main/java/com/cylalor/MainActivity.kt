/*
 * Hosts one WebView for a site whose address may be replaced at startup by the "url" field of a
 * remote JSON config. onCreate wires up the WebView and Back handling. A background thread then
 * fetches the config, and back on the main thread a welcome animation runs and after 2.5 s hands
 * over to a timed loading overlay and the first page load. Two volatile flags decide whether Back
 * returns home or counts toward a double-press exit. Page JavaScript (through AndroidBridge) and
 * navigation set them, and reaching the home URL clears them. The first load reads the home URL
 * only after the fetch callback has run.
 */
package com.cylalor

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private lateinit var webView: WebView
    private lateinit var loadingView: View
    /**
     * Assigned in onCreate, like the other view fields, and written by the loading runnable in
     * startLoading.
     */
    lateinit var loadingProgress: ProgressBar
    private lateinit var welcomeView: View
    /**
     * Time of the last Back press on the home page. It starts at 0, so the first press only
     * records a time.
     */
    private var backPressedTime: Long = 0
    /**
     * Bound to the main looper. It brings the fetch result back to the UI thread and drives the
     * welcome and loading timers, and onDestroy drops all of its pending posts.
     */
    val handler = Handler(Looper.getMainLooper())
    
    /**
     * Volatile because the bridge method writes it on a WebView background thread, while the Back
     * callback reads it on the main thread.
     */
    @Volatile private var isInsideGamePage = false

    // URL utama; bisa diganti oleh nilai "url" dari config JSON
    private var targetDynamicUrl = "https://site.example"

    /**
     * Cleared together with isInsideGamePage in every reset. shouldOverrideUrlLoading sets only
     * the other flag.
     */
    @Volatile private var isInGame = false 

    /**
     * The views must be looked up before setupWebView and setupBackDispatcher touch them. The
     * welcome sequence waits for the fetch to finish, whether it succeeded or failed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        loadingView = findViewById(R.id.loadingView)
        welcomeView = findViewById(R.id.welcomeView)
        loadingProgress = findViewById(R.id.loadingProgress)

        setupWebView()
        setupBackDispatcher()

        fetchDynamicUrlFromGitHub {
            startWelcomeSequence()
        }
    }

    // Mengambil URL dari config JSON, lalu selalu memanggil onComplete di thread utama
    private fun fetchDynamicUrlFromGitHub(onComplete: () -> Unit) {
        // Runs on a separate thread because Android rejects network calls on the main thread.
        thread {
            try {
                val rawJsonUrl = "https://raw.githubusercontent.com/example-owner/config-app/main/config.json"
                val url = URL(rawJsonUrl)
                val connection = url.openConnection() as HttpURLConnection
                // The connect and read limits apply separately, so a slow server can hold back the
                // welcome screen for roughly both added together.
                connection.connectTimeout = 4000 // 4 detik timeout
                connection.readTimeout = 4000
                connection.requestMethod = "GET"

                // Any status other than 200 keeps the default URL.
                if (connection.responseCode == 200) {
                    val jsonText = connection.inputStream.bufferedReader().use { it.readText() }
                    // Memecahkan teks JSON menjadi kunci url secara otomatis
                    val jsonObject = JSONObject(jsonText)
                    // getString throws when "url" is missing, and the catch below then keeps the
                    // default.
                    val fetchedUrl = jsonObject.getString("url")

                    if (fetchedUrl.isNotEmpty()) {
                        targetDynamicUrl = fetchedUrl
                    }
                }
            } catch (e: Exception) {
                // Timeouts, bad JSON or a missing key are only logged. The app carries on with
                // whatever targetDynamicUrl already holds.
                e.printStackTrace()
            } finally {
                // Posted to the main thread because onComplete shows views and starts animations.
                handler.post {
                    onComplete()
                }
            }
        }
    }

    private fun setupWebView() {
        val webSettings = webView.settings
        // JavaScript is needed for the AndroidBridge calls and for the script injected in
        // onPageFinished.
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = false      
        webSettings.builtInZoomControls = false         
        webSettings.displayZoomControls = false         
        webSettings.setSupportZoom(false)
        webSettings.textZoom = 100                      
        webSettings.allowFileAccess = true
        webSettings.allowContentAccess = true
        // Uses a cached copy whenever one exists, even a stale one, and goes to the network only
        // when nothing is cached.
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        // Dipanggil dari JavaScript halaman saat pengguna mengetuk item game
        webView.addJavascriptInterface(object : Any() {
            // Without this annotation the method is not visible to page JavaScript on current
            // Android versions.
            @JavascriptInterface
            fun setInGame(status: Boolean) {
                isInGame = status
                isInsideGamePage = status
            }
        }, "AndroidBridge")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                
                val cleanCurrentUrl = url?.trimEnd('/') ?: ""
                val cleanHomeUrl = targetDynamicUrl.trimEnd('/')

                if (cleanCurrentUrl == cleanHomeUrl || cleanCurrentUrl.isEmpty()) {
                    isInGame = false
                    isInsideGamePage = false
                }

                // Matches "logout" anywhere in the URL. It clears every cookie, and flush writes
                // the removal to storage.
                if (url?.contains("logout") == true) {
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.removeAllCookies(null)
                    cookieManager.flush()
                }

                // The script is injected after every finished page. A click on a link, game item,
                // card, image or role=button element calls setInGame(true). lockBottomButtons pins
                // the parent of the first login link to the bottom of the screen, but only when
                // both login and register links exist. If they are not in the DOM yet, a
                // MutationObserver retries on each change under body and disconnects after the
                // first success.
                webView.evaluateJavascript("""
                    document.addEventListener('click', function(e) {
                        let target = e.target.closest('a, .game-item, .game-card, img, [role="button"]');
                        if (target) {
                            if (window.AndroidBridge) {
                                window.AndroidBridge.setInGame(true);
                            }
                        }
                    });

                    function lockBottomButtons() {
                        var loginBtn = document.querySelector('a[href*="login"]');
                        var regBtn = document.querySelector('a[href*="register"]');
                        
                        if (loginBtn && regBtn) {
                            var parentContainer = loginBtn.parentElement;
                            if (parentContainer) {
                                parentContainer.style.position = 'fixed';
                                parentContainer.style.bottom = '0px';
                                parentContainer.style.left = '0px';
                                parentContainer.style.right = '0px';
                                parentContainer.style.width = '100%';
                                parentContainer.style.zIndex = '999999';
                                parentContainer.style.display = 'flex';
                                parentContainer.style.margin = '0px';
                                parentContainer.style.background = '#000';
                                
                                parentContainer.style.paddingTop = '10px';
                                parentContainer.style.paddingBottom = '10px';
                                
                                loginBtn.style.flex = '1';
                                loginBtn.style.paddingTop = '12px';
                                loginBtn.style.paddingBottom = '12px';
                                
                                regBtn.style.flex = '1';
                                regBtn.style.paddingTop = '12px';
                                regBtn.style.paddingBottom = '12px';
                                
                                return true;
                            }
                        }
                        return false;
                    }

                    if (!lockBottomButtons()) {
                        var observer = new MutationObserver(function(mutations, obs) {
                            if (lockBottomButtons()) {
                                obs.disconnect();
                            }
                        });
                        observer.observe(document.body, { childList: true, subtree: true });
                    }
                """, null)
            }

            // Every path returns true, so the WebView never navigates by itself. Ordinary links
            // are loaded explicitly at the end.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    // These three prefixes are handed to another app instead of the WebView.
                    if (url.startsWith("whatsapp://") || url.startsWith("intent://") || url.startsWith("https://wa.me/")) {
                        try {
                            // Alamat intent:// dibaca sebagai Intent; hanya aktivitas yang boleh dibuka dari browser
                            val intent = if (url.startsWith("intent://")) {
                                Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply { addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null }
                            } else {
                                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            }
                            // startActivity throws when no installed app accepts the intent, which
                            // lands in the catch.
                            view?.context?.startActivity(intent)
                            return true
                        } catch (e: Exception) {
                            // Any failure shows the same message and still returns true, so the
                            // WebView does not try to load the external scheme.
                            Toast.makeText(view?.context, "WhatsApp tidak terinstal", Toast.LENGTH_SHORT).show()
                            return true
                        }
                    }

                    if (!url.startsWith(targetDynamicUrl)) {
                        isInsideGamePage = true
                    }

                    if (url.contains("logout")) {
                        val cookieManager = CookieManager.getInstance()
                        cookieManager.removeAllCookies(null)
                        cookieManager.flush()
                    }
                }
                view?.loadUrl(url ?: "")
                return true
            }
        }
    }

    private fun setupBackDispatcher() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Before the first load the URL is null, and the resulting "" is not counted as
                // being away from home.
                val currentUrl = webView.url ?: ""
                
                val cleanCurrentUrl = currentUrl.trimEnd('/')
                val cleanHomeUrl = targetDynamicUrl.trimEnd('/')

                // Di luar halaman utama: kembali ke halaman utama; di halaman utama: tekan dua kali untuk keluar
                if (isInGame || isInsideGamePage || (cleanCurrentUrl.isNotEmpty() && cleanCurrentUrl != cleanHomeUrl)) {
                    isInGame = false
                    isInsideGamePage = false
                    webView.loadUrl(targetDynamicUrl)
                } else {
                    // A press at t records t, and a second press at t+1500 ms passes because
                    // t+2000 > t+1500. A second press after 2000 ms just records a new time.
                    if (backPressedTime + 2000 > System.currentTimeMillis()) {
                        // The callback is disabled before re-dispatching so the dispatcher falls
                        // through to the default Back behaviour instead of calling this callback
                        // again.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                    } else {
                        backPressedTime = System.currentTimeMillis()
                    }
                }
            }
        })
    }

    /**
     * Shows the welcome view and hides the loading overlay. The same Animation instance runs on
     * the logo and both texts, and after 2500 ms the welcome view is hidden and loading begins.
     */
    private fun startWelcomeSequence() {
        welcomeView.visibility = View.VISIBLE
        loadingView.visibility = View.GONE
        val trailerAnim = AnimationUtils.loadAnimation(this, R.anim.movie_trailer_effect)
        // The safe call skips any of these ids that the layout does not contain.
        findViewById<View>(R.id.imgLogo)?.startAnimation(trailerAnim)
        findViewById<View>(R.id.textTitle)?.startAnimation(trailerAnim)
        findViewById<View>(R.id.textSubtitle)?.startAnimation(trailerAnim)

        handler.postDelayed({
            welcomeView.visibility = View.GONE
            startLoading()
        }, 2500)
    }

    /**
     * The bar is driven by time and does not track the page load. It adds 2 every 30 ms, so it
     * reaches 100 after 50 steps (about 1.5 s) and hides the overlay 200 ms later.
     */
    private fun startLoading() {
        loadingView.visibility = View.VISIBLE
        var progress = 0
        // The page starts loading behind the overlay before the first progress step.
        webView.loadUrl(targetDynamicUrl)
        val runnable = object : Runnable {
            override fun run() {
                progress += 2
                if (progress >= 100) {
                    progress = 100
                    loadingProgress.progress = progress
                    handler.postDelayed({ loadingView.visibility = View.GONE }, 200)
                } else {
                    loadingProgress.progress = progress
                    handler.postDelayed(this, 30)
                }
            }
        }
        handler.post(runnable)
    }

    override fun onDestroy() {
        // Drops pending welcome and progress runnables so they cannot touch views after
        // destruction. The isInitialized check avoids an UninitializedPropertyAccessException if
        // onCreate never assigned webView.
        handler.removeCallbacksAndMessages(null)
        if (::webView.isInitialized) webView.destroy()
        super.onDestroy()
    }
}
