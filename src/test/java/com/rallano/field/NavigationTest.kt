/*
 * Drives MainActivity's WebViewClient, new intents and back handling, checking which URLs stay in
 * the WebView, which leave as intents, and what the user sees on failures. Each test gets one
 * activity, built in the field initializer from the launcher intent, so the WebView starts on the
 * portal home. web() looks the view up on every call because recreate replaces it. Started
 * activities are taken from the application shadow's queue, so each started() call uses up one
 * entry.
 */
package com.rallano.field

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val run = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage("com.rallano.field")
    ).setup()

    private fun web() = run.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Minimal GET request with a user gesture; main=false marks a subresource such as an image,
     * which the offline test needs.
     */
    private fun request(url: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Returns the client's decision: false means the WebView loads the URL itself, true means the
     * app took the link or blocked it.
     */
    private fun click(url: String) = shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), request(url))

    /**
     * Pops the next queued started activity, or null if none was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Test
    fun linksStayOnlyForOurHttpsSite() {
        assertFalse(click("https://field-portal.example/m/orders"))
        assertNull(started())
        for (url in listOf("http://field-portal.example/x", "https://other.example/")) {
            assertTrue(click(url))
            val i = started()
            assertEquals(Intent.ACTION_VIEW, i.action)
            assertEquals(url, i.dataString)
        }
        // A tel: link is expected to become ACTION_DIAL with the same URI, so the dialer opens
        // instead of the WebView.
        assertTrue(click("tel:+5511999998888"))
        started().let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            assertEquals("tel:+5511999998888", it.dataString)
        }
        assertTrue(click("intent://orders/12#Intent;scheme=rallano;component=com.evil/.Grab;SEL;component=com.evil/.Sel;end"))
        started().let {
            assertEquals("rallano://orders/12", it.dataString)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
            assertNull(it.component)
            assertNull(it.selector)
        }
        // An intent: URI that yields the scheme y is also consumed (true), yet nothing is started.
        assertTrue(click("intent://x#Intent;scheme=y"))
        assertNull(started())
    }

    @Test
    fun linkThatNoAppTakesShowsToastAndStaysOut() {
        // checkActivities(true) makes startActivity throw when no activity resolves; the app is
        // expected to show the toast, start nothing and keep the home page.
        shadowOf(app).checkActivities(true)
        assertTrue(click("https://other.example/"))
        assertEquals("No app on this phone can open that", ShadowToast.getTextOfLatestToast())
        assertNull(started())
        assertEquals("https://field-portal.example/m", shadowOf(web()).lastLoadedUrl)
    }

    @Test
    fun linkWhileRunningLoadsOursOrHome() {
        // newIntent delivers intents to the running activity: a portal link loads, ACTION_MAIN
        // keeps the current page, and a foreign link loads home.
        run.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://field-portal.example/m/orders/12")))
        assertEquals("https://field-portal.example/m/orders/12", shadowOf(web()).lastLoadedUrl)
        run.newIntent(Intent(Intent.ACTION_MAIN))
        assertEquals("https://field-portal.example/m/orders/12", shadowOf(web()).lastLoadedUrl)
        run.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/m")))
        assertEquals("https://field-portal.example/m", shadowOf(web()).lastLoadedUrl)
    }

    @Test
    fun offlineToastOnlyForMainFrame() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClientErrorHostLookup
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val client = shadowOf(web()).webViewClient
        // A failed subresource must not toast; only the main-frame failure below shows the offline
        // message.
        client.onReceivedError(web(), request("https://field-portal.example/m/logo.png", false), error)
        assertEquals(0, ShadowToast.shownToastCount())
        client.onReceivedError(web(), request("https://field-portal.example/m"), error)
        assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun cookiesAcceptedAndKeptAfterPageAndPause() {
        val cookies = CookieManager.getInstance()
        assertTrue(cookies.acceptCookie())
        cookies.setCookie("https://field-portal.example/m", "session=abc")
        // The session cookie is read back after both onPageFinished and pause, so neither handler
        // may drop it.
        shadowOf(web()).webViewClient.onPageFinished(web(), "https://field-portal.example/m")
        run.pause()
        assertTrue(cookies.getCookie("https://field-portal.example/m").contains("session=abc"))
    }

    @Test
    fun backWalksHistoryThenLeaves() {
        // With two history entries, the first back press returns to home and keeps the activity;
        // the second, with no history left, finishes it.
        shadowOf(web()).pushEntryToHistory("https://field-portal.example/m")
        shadowOf(web()).pushEntryToHistory("https://field-portal.example/m/orders")
        @Suppress("DEPRECATION") run.get().onBackPressed()
        assertEquals("https://field-portal.example/m", web().url)
        assertFalse(run.get().isFinishing)
        @Suppress("DEPRECATION") run.get().onBackPressed()
        assertTrue(run.get().isFinishing)
    }

    @Test
    fun recreateRestoresHistoryInsteadOfHome() {
        shadowOf(web()).pushEntryToHistory("https://field-portal.example/m")
        shadowOf(web()).pushEntryToHistory("https://field-portal.example/m/orders")
        val before = web()
        // recreate destroys and rebuilds the activity with a new WebView; saved state must bring
        // back the history, so the restored page is /m/orders instead of home and back still
        // works.
        run.recreate()
        assertTrue(web() !== before)
        assertEquals("https://field-portal.example/m/orders", shadowOf(web()).lastLoadedUrl)
        assertTrue(web().canGoBack())
    }

    private companion object {
        /**
         * Same value as WebViewClient.ERROR_HOST_LOOKUP.
         */
        const val WebViewClientErrorHostLookup = -2
    }
}
