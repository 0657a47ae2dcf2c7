/*
 * Tests MainActivity's WebChromeClient for page file uploads and geolocation prompts.
 * onShowFileChooser is expected to start the params' createIntent for a result and pass the URIs
 * parsed from the result, or null, to the page's callback. The ShadowFileChooserParams shadow
 * supplies that parsing. A geolocation prompt is answered at once for a foreign origin or when
 * location is already granted; otherwise it waits for the runtime permission request to come back.
 * Each test builds a fresh activity from the launcher intent.
 */
package com.rallano.field

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowFileChooserParams::class])
class UploadLocationTest {

    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage("com.rallano.field")
    ).setup().get()
    private val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val chrome = shadowOf(web).webChromeClient

    /**
     * The intent that createIntent returns; tests compare started intents with it and deliver
     * results against it.
     */
    private val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    private val params = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN_MULTIPLE
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = pick
    }

    /** Records what the page's callback receives; "none" until it is called. */
    private class Page : ValueCallback<Array<Uri>> {
        var got: Any? = "none"
        override fun onReceiveValue(v: Array<Uri>?) { got = v }
    }

    /**
     * Stores the arguments of the geolocation callback; null means the callback has not been
     * invoked.
     */
    private class Prompt : GeolocationPermissions.Callback {
        var allow: Boolean? = null
        var retain: Boolean? = null
        override fun invoke(origin: String, allow: Boolean, retain: Boolean) {
            this.allow = allow
            this.retain = retain
        }
    }

    @Test
    fun uploadGetsPickedFilesOrNull() {
        val page = Page()
        // Returning true tells the WebView that the app will answer the callback later.
        assertTrue(chrome.onShowFileChooser(web, page, params))
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(pick, started.intent)
        val a = Uri.parse("content://media/external/images/1")
        val b = Uri.parse("content://media/external/images/2")
        // Two picks arrive as ClipData items, and the parsing returns the URI of every item, so
        // the page receives [a, b].
        val result = Intent().apply { clipData = ClipData.newRawUri(null, a).apply { addItem(ClipData.Item(b)) } }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        assertArrayEquals(arrayOf(a, b), page.got as Array<*>)

        val cancelled = Page()
        chrome.onShowFileChooser(web, cancelled, params)
        // A cancelled result without data reaches the page as null.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertNull(cancelled.got)
    }

    @Test
    fun secondUploadCancelsWaitingOneAndNoPickerReturnsFalse() {
        val first = Page()
        // Opening a second chooser while the first waits answers the first with null; the second
        // keeps waiting ("none").
        chrome.onShowFileChooser(web, first, params)
        val second = Page()
        chrome.onShowFileChooser(web, second, params)
        assertNull(first.got)
        assertEquals("none", second.got)

        // Now nothing resolves the picker, so starting it throws. onShowFileChooser returns false
        // and the waiting second callback is answered with null. The third is not kept: the later
        // cancelled result never reaches it.
        shadowOf(app).checkActivities(true)
        val third = Page()
        assertFalse(chrome.onShowFileChooser(web, third, params))
        assertNull(second.got)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertEquals("none", third.got)
    }

    @Test
    fun locationDeniedForOtherHostsAndAllowedWithPermission() {
        // Origins off the portal host, including a data: URL, are refused without any permission
        // request.
        for (origin in listOf("https://other.example/", "data:text/html,x")) {
            val p = Prompt()
            chrome.onGeolocationPermissionsShowPrompt(origin, p)
            assertEquals(false, p.allow)
        }
        assertNull(shadowOf(activity).lastRequestedPermission)
        // With fine location already granted, the portal is allowed at once. retain is false, so
        // the WebView does not store the decision and will prompt again.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val p = Prompt()
        chrome.onGeolocationPermissionsShowPrompt("https://field-portal.example/", p)
        assertEquals(true, p.allow)
        assertEquals(false, p.retain)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun locationAsksForPermissionAndFollowsTheAnswer() {
        val granted = PackageManager.PERMISSION_GRANTED
        val denied = PackageManager.PERMISSION_DENIED
        // Each case pairs the answer for [fine, coarse] with the expected allow: coarse alone
        // granted is enough, while both denied or an empty answer (sent as null data) refuses.
        for ((answer, allowed) in listOf(
            intArrayOf(denied, granted) to true, intArrayOf(denied, denied) to false, intArrayOf() to false
        )) {
            val p = Prompt()
            chrome.onGeolocationPermissionsShowPrompt("https://field-portal.example/", p)
            // The prompt stays unanswered until the permission result arrives.
            assertNull(p.allow)
            val asked = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                asked.requestedPermissions
            )
            // The permission dialog answers through the activity result of its request.
            val dialog = shadowOf(activity).nextStartedActivityForResult
            assertEquals(asked.requestCode, dialog.requestCode)
            val data = if (answer.isEmpty()) null else Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answer)
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, data)
            // The callback gets its answer only after the permission result has been delivered.
            assertEquals(allowed, p.allow)
        }
    }
}
