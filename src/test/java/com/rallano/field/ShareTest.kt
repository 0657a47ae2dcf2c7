/*
 * Tests the shareImage path of the RallanoApp JavaScript bridge: the activity downloads media from
 * a local HTTPS server, saves it in cacheDir/share and sends it through a content URI to a
 * com.whatsapp app, com.whatsapp.w4b, a chooser, or nowhere with a toast. It also tests the
 * content provider that serves that URI. Every test starts its own server and activity and stops
 * the server afterwards. The bridge answers asynchronously, so share() runs the main looper in a
 * loop until an activity starts or a toast appears.
 */
package com.rallano.field

import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.text.format.DateUtils
import android.view.ViewGroup
import android.webkit.WebView
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareTest {

    private val app = RuntimeEnvironment.getApplication()
    private val photo = byteArrayOf(1, 2, 3, 4, 5)
    /**
     * Every path the server received; lets a test show that rejected URLs never caused a request.
     */
    private val requests = mutableListOf<String>()

    /** The portal, served from this machine with the certificate that the test JVM trusts. */
    private val portal = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // The trust store also serves as the key store, so the server presents a certificate the
        // test JVM already trusts. Both system properties must be set, or toCharArray throws on
        // null.
        val pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, pass) }
        }
        val kmf = KeyManagerFactory.getInstance("SunX509").apply { init(keys, pass) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        createContext("/") { ex ->
            requests += ex.requestURI.path
            // Only these two paths return the photo bytes with 200; any other path gets 404 and no
            // body (length -1).
            val body = if (ex.requestURI.path in listOf("/img/Photo.PNG", "/media/clip.mp4")) photo else null
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    /**
     * Portal host name joined with the server's ephemeral port, which port 0 above let the system
     * pick.
     */
    private val base = "https://field-portal.example:${portal.address.port}"

    private val activity = Robolectric.buildActivity(
        MainActivity::class.java, app.packageManager.getLaunchIntentForPackage("com.rallano.field")
    ).setup().get()
    private val web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * The object registered under RallanoApp, called directly the way page JavaScript would.
     */
    private val bridge = shadowOf(web).getJavascriptInterface("RallanoApp") as MainActivity.Bridge
    private val shareDir = File(app.cacheDir, "share")

    @After
    fun stop() = portal.stop(0)

    /**
     * Registers a fake pkg.Send activity with a DEFAULT-category filter for action. A SEND filter
     * also accepts any MIME type, so the share intent resolves to it.
     */
    private fun install(pkg: String, action: String) {
        val c = ComponentName(pkg, "$pkg.Send")
        shadowOf(app.packageManager).addActivityIfNotPresent(c)
        shadowOf(app.packageManager).addIntentFilterForActivity(c, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            if (action == Intent.ACTION_SEND) addDataType("*/*")
        })
    }

    /** Calls the bridge as page JavaScript does and waits for its answer on the UI thread. */
    private fun share(url: String, phone: String = "+55 (11) 98765-4321", waitMs: Long = 10_000): Intent? {
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // fallback and toast paths can run.
        shadowOf(app).checkActivities(true)
        val toasts = ShadowToast.shownToastCount()
        bridge.shareImage(url, "Order 12", phone)
        // Polls for up to waitMs, running queued main-looper tasks on each pass. It stops at the
        // first started activity or at a new failure toast. A video share shows a preparing toast
        // first, so /media/ URLs need one extra toast: from a count of 0, a video fails at 2
        // toasts and an image at 1.
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).peekNextStartedActivity()?.let { return shadowOf(app).nextStartedActivity }
            if (ShadowToast.shownToastCount() > toasts + (if ("/media/" in url) 1 else 0)) return null
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun pictureGoesToWhatsAppFromTheCacheShareFolder() {
        install("com.whatsapp", Intent.ACTION_SEND)
        // A file two days old left in the share folder; preparing a new share is expected to
        // delete it.
        val old = File(shareDir, "rallano-1.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        old.setLastModified(System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS)
        val sent = share("$base/img/Photo.PNG")!!
        assertFalse(old.exists())
        val f = shareDir.listFiles()!!.single()
        // The saved name is rallano-<digits> with the URL's extension lowercased, so Photo.PNG is
        // saved as .png and typed image/png.
        assertTrue(f.name.matches(Regex("rallano-\\d+\\.png")))
        assertArrayEquals(photo, f.readBytes())
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("com.whatsapp", sent.`package`)
        assertEquals("image/png", sent.type)
        assertEquals(Uri.parse("content://com.rallano.field.share/${f.name}"), sent.getParcelableExtra(Intent.EXTRA_STREAM))
        assertEquals("Order 12", sent.getStringExtra(Intent.EXTRA_TEXT))
        // The jid keeps only the digits of the phone: +55 (11) 98765-4321 becomes 5511987654321.
        assertEquals("5511987654321@s.whatsapp.net", sent.getStringExtra("jid"))
        assertTrue(sent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // The video goes to the same app; its type comes from the .mp4 name.
        val video = share("$base/media/clip.mp4")!!
        assertEquals("Getting the video ready to send...", ShadowToast.getTextOfLatestToast())
        assertEquals("video/mp4", video.type)
    }

    @Test
    fun fallsBackToBusinessThenChooserThenToast() {
        // With no sending app installed, share returns null after the toast.
        assertNull(share("$base/img/Photo.PNG"))
        assertEquals("No app on this phone can send pictures", ShadowToast.getTextOfLatestToast())

        // An ACTION_CHOOSER activity in the android package lets the chooser start, titled with
        // the app name.
        install("android", Intent.ACTION_CHOOSER)
        val chooser = share("$base/img/Photo.PNG")!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(app.getString(R.string.app_name), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))

        install("com.whatsapp.w4b", Intent.ACTION_SEND)
        // Once com.whatsapp.w4b is installed it is used instead of the chooser, and this call,
        // with the number 98765-4321, carries no jid extra.
        val business = share("$base/img/Photo.PNG", "98765-4321")!!
        assertEquals("com.whatsapp.w4b", business.`package`)
        assertFalse(business.hasExtra("jid"))
    }

    @Test
    fun failedOrForeignDownloadsSendNothing() {
        install("com.whatsapp", Intent.ACTION_SEND)
        // A 404 from the server shows the offline toast and sends nothing.
        assertNull(share("$base/img/missing.jpg"))
        assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast())
        requests.clear()
        // A foreign host, plain http, a path with .. and a /files/ path must each be rejected
        // before any download. The toast count stays at the 1 from the 404 and the server log
        // stays empty. A short wait is enough because nothing should arrive.
        for (url in listOf(
            "https://other.example/img/Photo.PNG", "http://field-portal.example/img/Photo.PNG",
            "$base/img/../x", "$base/files/a.jpg"
        )) {
            assertNull(share(url, waitMs = 500))
        }
        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(requests.isEmpty())
    }

    @Test
    fun otherAppsReadSharedFileOnly() {
        // Writes a share file directly, so the provider is tested apart from the bridge.
        shareDir.mkdirs()
        File(shareDir, "rallano-5.png").writeBytes(photo)
        val uri = Uri.parse("content://com.rallano.field.share/rallano-5.png")
        val r = app.contentResolver
        assertArrayEquals(photo, r.openInputStream(uri)!!.use { it.readBytes() })
        r.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("rallano-5.png", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(photo.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // The type comes from the name's extension regardless of case (.MOV), and a name without
        // an extension is reported as image/jpeg.
        for ((name, type) in mapOf("a.mp4" to "video/mp4", "a.MOV" to "video/quicktime", "a.webp" to "image/webp", "a" to "image/jpeg")) {
            assertEquals(type, r.getType(Uri.parse("content://com.rallano.field.share/$name")))
        }
        // A .. name, an encoded slash and a missing file must all fail to open with
        // FileNotFoundException.
        for (name in listOf("..", "a%2Fb", "missing.jpg")) {
            try {
                r.openInputStream(Uri.parse("content://com.rallano.field.share/$name"))
                fail(name)
            } catch (e: FileNotFoundException) {
            }
        }
        // The provider is read-only: insert gives null, update and delete change 0 rows, and the
        // file bytes stay the same.
        assertNull(r.insert(uri, ContentValues()))
        assertEquals(0, r.update(uri, ContentValues(), null, null))
        assertEquals(0, r.delete(uri, null, null))
        assertArrayEquals(photo, File(shareDir, "rallano-5.png").readBytes())
    }
}
