/*
 * Robolectric tests drive MainActivity from its launcher intent through the welcome, the loading
 * screen, the home page, link handling, back presses and destroy. A local HTTP server answers
 * every https request with the status and body held in reply, so launch sets reply before the
 * activity fetches its config. The helpers advance the paused main looper's virtual clock and
 * reach the WebView and its JavaScript bridge. They then read the outcome from the shadow
 * WebView's last loaded URL and from CookieManager.
 */
package com.cylalor

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowView

@RunWith(RobolectricTestRunner::class)
@Suppress("DEPRECATION")
class MainActivityTest {

    companion object {
        const val HOME = "https://site.example"
        /**
         * Status and body the server sends for every request. The default 404 with an empty body
         * makes the config fetch fail, so home stays HOME.
         */
        var reply = 404 to ""

        // Every https address, the config's too, is answered by this server on 127.0.0.1
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // One handler on the root context serves every path, and it reads reply on the
            // server's own thread.
            createContext("/") { exchange ->
                val body = reply.second.toByteArray()
                // An empty body passes length 0, which HttpServer treats as chunked with unknown
                // length. Closing the stream then ends it.
                exchange.sendResponseHeaders(reply.first, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            // Port 0 lets the OS pick a free port, which openConnection reads back from
            // server.address.
            start()
        }

        init {
            // The JVM accepts this factory only once, and the companion init runs once per class
            // load. Returning null for other protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                }
            }
        }
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due. With 0 it runs
     * only tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Starts the launcher entry and waits until the config is read and the welcome has begun. */
    private fun launch(config: Pair<Int, String> = 404 to ""): ActivityController<MainActivity> {
        reply = config
        ShadowView.setUseRealViewAnimations(true) // the trailer advances no clock
        val context = RuntimeEnvironment.getApplication()
        // Also checks that the manifest's launcher entry resolves to MainActivity.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val logo = controller.get().findViewById<View>(R.id.imgLogo)
        // The config arrives over a real socket off the main thread, so wall-clock sleeps
        // alternate with idling until the logo animation starts. This waits at most about 500 × 10
        // ms and does not fail if the animation never starts.
        repeat(500) { if (logo.animation == null) { Thread.sleep(10); idle() } }
        return controller
    }

    /** Runs through welcome and loading to the home page. */
    private fun home() = launch().get().also { idle(2500); idle(2000) }

    private val MainActivity.web: WebView get() = findViewById(R.id.webView)

    /**
     * Calls setInGame by reflection on the object registered as AndroidBridge. isAccessible lets
     * the call reach it even when the class is not public.
     */
    private fun MainActivity.bridge(inGame: Boolean) {
        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge")
        bridge.javaClass.getMethod("setInGame", Boolean::class.java).apply { isAccessible = true }.invoke(bridge, inGame)
    }

    /** Back at home as a WebView reports it: true when it reloads home, false when it arms exit. */
    private fun MainActivity.backReloadsHome(): Boolean {
        web.loadUrl("$HOME/")
        onBackPressedDispatcher.onBackPressed()
        // HOME has no trailing slash, so a match means the activity reloaded home rather than
        // keeping "$HOME/".
        return shadowOf(web).lastLoadedUrl == HOME
    }

    /**
     * Plants a session cookie, runs logout, and reports whether no cookie is left.
     */
    private fun loggingOutClearsCookies(logout: () -> Unit): Boolean {
        CookieManager.getInstance().setCookie(HOME, "session=1")
        logout()
        return !CookieManager.getInstance().hasCookies()
    }

    @Test
    fun startShowsLayoutAndSetsUpWebView() {
        val activity = launch().get()
        assertNotNull(activity.findViewById<View>(R.id.loadingView))
        assertNotNull(activity.findViewById<View>(R.id.textTitle))
        assertNotNull(activity.findViewById<View>(R.id.textSubtitle))
        assertEquals(100, activity.loadingProgress.max)
        val settings = activity.web.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertFalse(settings.supportZoom() || settings.builtInZoomControls)
        assertEquals(100, settings.textZoom)
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.cacheMode)
    }

    @Test
    fun remoteConfigUrlBecomesHomeAndFailuresKeepDefault() {
        val good = 200 to """{"url": "https://game.example"}"""
        // A valid url switches home. A 500 status, JSON without url, and a body that is not JSON
        // all keep HOME.
        for ((config, home) in listOf(good to "https://game.example", (500 to good.second) to HOME, (200 to """{"page": "x"}""") to HOME, (200 to "not json") to HOME)) {
            val activity = launch(config).get()
            // The home page loads only once the welcome has ended.
            idle(2500)
            assertEquals(home, shadowOf(activity.web).lastLoadedUrl)
        }
    }

    @Test
    fun welcomeAnimatesThenHides() {
        val activity = launch().get()
        val welcome = activity.findViewById<View>(R.id.welcomeView)
        for (id in listOf(R.id.imgLogo, R.id.textTitle, R.id.textSubtitle)) {
            assertNotNull(activity.findViewById<View>(id).animation)
        }
        // At 2400 ms the welcome is still shown, and 100 ms later it is gone.
        idle(2400)
        assertEquals(View.VISIBLE, welcome.visibility)
        idle(100)
        assertEquals(View.GONE, welcome.visibility)
    }

    @Test
    fun loadingLoadsHomeAndFillsProgress() {
        val activity = launch().get()
        val loading = activity.findViewById<View>(R.id.loadingView)
        idle(2500)
        assertEquals(View.VISIBLE, loading.visibility)
        assertEquals(HOME, shadowOf(activity.web).lastLoadedUrl)
        // Ten 30 ms ticks bring the bar to 22, and 49 ticks in all bring it to 100.
        idle(30 * 10)
        assertEquals(22, activity.loadingProgress.progress)
        idle(30 * 39)
        assertEquals(100, activity.loadingProgress.progress)
        // The loading view hides 200 ms after the bar is full.
        idle(200)
        assertEquals(View.GONE, loading.visibility)
    }

    @Test
    fun bridgeSetsInGame() {
        val activity = home()
        activity.bridge(true)
        // While in a game, back reloads home. Once out of the game, back arms exit instead.
        assertTrue(activity.backReloadsHome())
        activity.bridge(false)
        assertFalse(activity.backReloadsHome())
    }

    @Test
    fun pageFinishedResetsStateClearsCookiesAndInjectsScript() {
        val activity = home()
        val client = shadowOf(activity.web).webViewClient
        activity.bridge(true)
        // Finishing a page clears the in-game flag even after the bridge set it. It also injects
        // the script that reports the game state back.
        client.onPageFinished(activity.web, "$HOME/")
        assertFalse(activity.backReloadsHome())
        val script = shadowOf(activity.web).lastEvaluatedJavascript
        assertTrue(script.contains("AndroidBridge.setInGame(true)") && script.contains("lockBottomButtons"))
        // Only a logout URL clears cookies; other pages keep them.
        assertFalse(loggingOutClearsCookies { client.onPageFinished(activity.web, "$HOME/promo") })
        assertTrue(loggingOutClearsCookies { client.onPageFinished(activity.web, "$HOME/logout") })
    }

    @Test
    fun linksOpenAppsOrLoadInWebView() {
        val activity = home()
        val client = shadowOf(activity.web).webViewClient
        val app = shadowOf(activity.application)
        for ((link, data) in listOf("whatsapp://send?text=hi" to null, "intent://chat#Intent;scheme=https;package=com.whatsapp;end" to "https://chat", "https://wa.me/628123" to null)) {
            assertTrue(client.shouldOverrideUrlLoading(activity.web, link))
            val started = app.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(data ?: link, started.dataString)
        }
        // With this set, a start that no activity resolves fails, which leads to the not-installed
        // toast.
        app.checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, "whatsapp://send"))
        assertEquals("WhatsApp tidak terinstal", ShadowToast.getTextOfLatestToast())

        // A link on the home host stays in the WebView and is not treated as a game. A link to
        // another host loads in the WebView and marks a game, so back reloads home.
        client.shouldOverrideUrlLoading(activity.web, "$HOME/promo")
        assertEquals("$HOME/promo", shadowOf(activity.web).lastLoadedUrl)
        assertFalse(activity.backReloadsHome())
        client.shouldOverrideUrlLoading(activity.web, "https://games.example/play")
        assertEquals("https://games.example/play", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(activity.backReloadsHome())
        assertTrue(loggingOutClearsCookies { client.shouldOverrideUrlLoading(activity.web, "$HOME/logout") })
    }

    @Test
    fun backReturnsHomeOrClosesOnSecondPress() {
        val activity = home()
        activity.web.loadUrl("$HOME/promo")
        // The first back press from a page that is not home loads HOME. Back at home, a press only
        // arms exit, and the second press finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(HOME, shadowOf(activity.web).lastLoadedUrl)
        assertFalse(activity.backReloadsHome())
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyDropsPendingWorkAndDestroysWebView() {
        // Destroyed right after setup, before the welcome timers run.
        val early = Robolectric.buildActivity(MainActivity::class.java).setup().destroy()
        assertTrue(shadowOf(early.get().web).wasDestroyCalled())
        val controller = launch().destroy()
        // After 5000 ms every welcome and loading timer would have fired. A null lastLoadedUrl
        // shows that none loaded a page after destroy.
        idle(5000)
        assertTrue(shadowOf(controller.get().web).wasDestroyCalled())
        assertEquals(null, shadowOf(controller.get().web).lastLoadedUrl)
    }
}
