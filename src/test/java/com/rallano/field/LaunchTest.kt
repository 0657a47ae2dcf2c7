/*
 * Checks under Robolectric that the launcher entry opens MainActivity and that its WebView loads
 * the portal home. A VIEW link is loaded only when it is an https URL on the portal host; any
 * other link falls back to home.
 */
package com.rallano.field

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds a new activity through setup (create, start, resume) and returns the URL its shadow
     * WebView loaded last. The WebView is read as the first child of the content view, so the
     * helper depends on that view layout.
     */
    private fun loaded(i: Intent): String? {
        val a = Robolectric.buildActivity(MainActivity::class.java, i).setup().get()
        val web = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        return shadowOf(web).lastLoadedUrl
    }

    private fun link(url: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).setClassName(app, MainActivity::class.java.name)

    @Test
    fun launcherStartsHomeAndLinksOnlyForOurSite() {
        val pm = app.packageManager
        assertEquals(app.getString(R.string.app_name), pm.getApplicationLabel(app.applicationInfo).toString())
        val launch = pm.getLaunchIntentForPackage("com.rallano.field")!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals("https://field-portal.example/m", loaded(launch))
        assertEquals("https://field-portal.example/m/orders/12", loaded(link("https://field-portal.example/m/orders/12")))
        // Another host and plain http on the portal host both end on home instead of the linked
        // page.
        assertEquals("https://field-portal.example/m", loaded(link("https://other.example/m")))
        assertEquals("https://field-portal.example/m", loaded(link("http://field-portal.example/m")))
    }
}
