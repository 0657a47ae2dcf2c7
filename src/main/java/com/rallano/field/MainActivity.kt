/*
 * Hosts one full-screen WebView on the portal and connects it to the phone. Same-host https links
 * stay in the view, and any other link goes to outside apps through openOutside. File-chooser and
 * location requests wait in upload and geo until onActivityResult or onRequestPermissionsResult
 * answers them. Page JavaScript calls Bridge.shareImage, which checks the URL and downloads it on
 * a background thread into the cache share folder. It then passes the file to sendPicture on the
 * UI thread, which builds a content URI that ShareProvider serves. Cookies are flushed when a page
 * finishes and when the app pauses.
 */
package com.rallano.field

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class MainActivity : Activity() {

    /**
     * Its host is the one site treated as our own; isOurs, link routing, geolocation and
     * shareImage all compare against home.host.
     */
    private val home = Uri.parse("https://field-portal.example/m")

    private lateinit var web: WebView
    /**
     * Holds the pending file-chooser callback from onShowFileChooser until onActivityResult
     * answers it and clears it.
     */
    private var upload: ValueCallback<Array<Uri>>? = null
    /**
     * Holds the origin and callback of the location prompt that is waiting for the permission
     * result; only the latest prompt is kept.
     */
    private var geo: Pair<String, GeolocationPermissions.Callback>? = null

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)

        web = WebView(this)
        web.setBackgroundColor(Color.WHITE)
        setContentView(web)

        CookieManager.getInstance().setAcceptCookie(true)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = true
            setGeolocationEnabled(true)
            userAgentString = "$userAgentString RallanoField/${BuildConfig.VERSION_NAME}"
        }

        web.webViewClient = object : WebViewClient() {

            // Links to other hosts or schemes leave the WebView.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest): Boolean {
                val u = r.url
                // Returning false lets the WebView load the URL itself. Only https on the home
                // host qualifies, so http on the same host also goes to openOutside.
                if (u.scheme == "https" && u.host == home.host) return false
                return openOutside(u)
            }

            // Main-frame load failures get a short message instead of the browser error page.
            override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                if (r.isForMainFrame) {
                    Toast.makeText(this@MainActivity, R.string.offline, Toast.LENGTH_LONG).show()
                }
            }

            override fun onPageFinished(v: WebView, url: String?) {
                // flush writes the in-memory cookie store to disk, so a login survives the process
                // being killed.
                CookieManager.getInstance().flush()   // persist cookies
            }
        }

        web.webChromeClient = object : WebChromeClient() {

            // File picker for uploads.
            override fun onShowFileChooser(
                v: WebView,
                cb: ValueCallback<Array<Uri>>,
                p: FileChooserParams
            ): Boolean {
                // A chooser that is still waiting gets null, which WebView treats as a cancel,
                // before the new callback replaces it.
                upload?.onReceiveValue(null)
                upload = cb
                return try {
                    @Suppress("DEPRECATION")
                    startActivityForResult(p.createIntent(), REQ_UPLOAD)
                    true
                } catch (e: ActivityNotFoundException) {
                    // If no app handles the chooser intent, the callback is dropped, and false
                    // tells the WebView that no chooser was shown.
                    upload = null
                    false
                }
            }

            // Location only for our own site; asks for the permission when missing.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                cb: GeolocationPermissions.Callback
            ) {
                // Any origin whose host differs from home is denied, including one whose host
                // parses to null; the last false means the choice is not remembered.
                if (Uri.parse(origin).host != home.host) {
                    cb.invoke(origin, false, false)
                    return
                }
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // The last argument, false, means the grant is not retained, so the WebView
                    // asks again on the next prompt.
                    cb.invoke(origin, true, false)
                } else {
                    // Stored so that onRequestPermissionsResult can answer this prompt after the
                    // user responds.
                    geo = origin to cb
                    @Suppress("DEPRECATION")
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        REQ_GEO
                    )
                }
            }
        }

        web.addJavascriptInterface(Bridge(), "RallanoApp")

        // After recreation, the saved back/forward history is restored instead of reloading. A
        // fresh start opens the launch intent's link if it is on the home host, and otherwise
        // opens home.
        if (state != null) web.restoreState(state) else web.loadUrl(start(intent))
    }

    private fun start(i: Intent?): String {
        val d = i?.data
        return if (d != null && isOurs(d)) d.toString() else home.toString()
    }

    /**
     * Needs an exact host match, so a subdomain of home counts as outside.
     */
    private fun isOurs(u: Uri) = u.scheme == "https" && u.host == home.host

    /** Links that are not our site open in the phone's other apps, never inside the WebView. */
    private fun openOutside(u: Uri): Boolean {
        // tel opens the dialer without placing a call. intent: URIs are parsed and narrowed.
        // Everything else becomes ACTION_VIEW.
        val i = when (u.scheme) {
            "tel" -> Intent(Intent.ACTION_DIAL, u)
            "intent" -> try {
                Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME).apply {
                    // Only browsable targets; no explicit component or selector.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    component = null
                    selector = null
                }
            } catch (e: Exception) {
                // Returning true still cancels the WebView load, so the malformed URI is neither
                // opened nor shown.
                return true    // malformed intent:// -- drop it quietly
            }
            else -> Intent(Intent.ACTION_VIEW, u)
        }
        // Always returns true at this point, so the WebView never loads the outside URL itself,
        // even when no app can take it.
        return try {
            startActivity(i)
            true
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No app on this phone can open that", Toast.LENGTH_SHORT).show()
            true
        }
    }

    override fun onNewIntent(i: Intent?) {
        super.onNewIntent(i)
        val d = i?.data
        // Only an intent with data reloads the page, and start still falls back to home for a
        // foreign link, so such a link replaces the current page with home.
        if (d != null) web.loadUrl(start(i))
    }

    @Deprecated("Activity result API is not used in this dependency-free app")
    override fun onActivityResult(req: Int, res: Int, data: Intent?) {
        if (req == REQ_UPLOAD) {
            // parseResult yields null on cancel or when there is no data, so the page's pending
            // chooser is completed either way.
            upload?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(res, data))
            upload = null
        } else {
            super.onActivityResult(req, res, data)
        }
    }

    override fun onRequestPermissionsResult(req: Int, perms: Array<String>, res: IntArray) {
        if (req == REQ_GEO) {
            // Granting either fine or coarse location counts as allowed. An empty result array, as
            // when the request is interrupted, gives false.
            val ok = res.any { it == PackageManager.PERMISSION_GRANTED }
            geo?.let { (origin, cb) -> cb.invoke(origin, ok, false) }
            geo = null
        } else {
            super.onRequestPermissionsResult(req, perms, res)
        }
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        // Stores the WebView's navigation history in the bundle that onCreate later passes to
        // restoreState.
        web.saveState(out)
    }

    @Deprecated("Back handling kept simple for API 26+")
    override fun onBackPressed() {
        // Back walks the WebView history first and leaves the activity only from the first page.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Saves cookies even when the app goes to the background without a page finishing.
        CookieManager.getInstance().flush()
    }

    /** Exposed to the site's JavaScript as RallanoApp. */
    inner class Bridge {
        @JavascriptInterface
        fun shareImage(url: String, text: String, phone: String) {
            // JavaScript interface calls arrive off the UI thread, so Toasts and sendPicture are
            // posted with runOnUiThread and the download runs on its own thread.
            val u = Uri.parse(url)
            if (!isOurs(u)) return
            // Only images and videos under /img or /media -- never an arbitrary URL from the page.
            if (!Regex("^/(img|media)/[\\w.-]+$").matches(u.path ?: "")) return
            val isVideo = (u.path ?: "").startsWith("/media/")
            if (isVideo) runOnUiThread {
                Toast.makeText(this@MainActivity, "Getting the video ready to send...", Toast.LENGTH_SHORT).show()
            }
            Thread {
                // Any failure, such as a non-200 status, the size limit or a timeout, becomes null
                // and shows the offline message.
                val f = try {
                    download(u)
                } catch (e: Exception) {
                    null
                }
                runOnUiThread {
                    if (f == null) {
                        Toast.makeText(this@MainActivity, R.string.offline, Toast.LENGTH_LONG).show()
                    } else {
                        sendPicture(f, text, phone)
                    }
                }
            }.start()
        }
    }

    private fun download(u: Uri): File {
        val dir = File(cacheDir, "share")
        dir.mkdirs()
        // Cleanup runs at the start of each download, so old files disappear only when another
        // share begins.
        dir.listFiles()?.forEach {   // drop share files older than a day
            if (System.currentTimeMillis() - it.lastModified() > DateUtils.DAY_IN_MILLIS) it.delete()
        }
        // The extension comes from the last path segment, and a name without a dot gets jpg.
        // Values outside the allowed set also become jpg, so photo.PNG gives png and clip.avi
        // gives jpg.
        val ext = (u.lastPathSegment ?: "").substringAfterLast('.', "jpg").lowercase()
        val safeExt = if (ext in setOf("jpg", "jpeg", "png", "webp", "mp4", "webm", "mov")) ext else "jpg"
        // A millisecond timestamp keeps downloads apart and fits the plain-name pattern that
        // ShareProvider.fileFor accepts.
        val out = File(dir, "rallano-${System.currentTimeMillis()}.$safeExt")
        val conn = URL(u.toString()).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        try {
            // Reading responseCode makes the request; any status other than 200 throws before the
            // output file is created.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.use { inp ->
                out.outputStream().use { o ->
                    val buf = ByteArray(16_384)
                    var total = 0L
                    while (true) {
                        val n = inp.read(buf)
                        if (n < 0) break
                        total += n
                        // The limit is counted while copying, so a body over 80,000,000 bytes
                        // stops the download even when no length header was sent.
                        if (total > 80_000_000L) throw IOException("too big")
                        o.write(buf, 0, n)
                    }
                }
            }
        } finally {
            // Runs on success and on every throw, so the connection is always released.
            conn.disconnect()
        }
        return out
    }

    private fun sendPicture(f: File, text: String, phone: String) {
        // ShareProvider.fileFor resolves this name inside the same cache share folder that
        // download writes to.
        val uri = Uri.parse("content://com.rallano.field.share/${f.name}")
        val send = Intent(Intent.ACTION_SEND).apply {
            // Goes through the resolver to ShareProvider.getType, which maps the extension;
            // image/jpeg is used only if the resolver returns null.
            type = contentResolver.getType(uri) ?: "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // Lets the receiving app open this content URI for this intent.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Try WhatsApp, then WhatsApp Business, then the generic share sheet.
        val digits = phone.filter { it.isDigit() }
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try {
                // Copies the base intent, so the package and jid extra stay on this attempt's
                // copy.
                val i = Intent(send).setPackage(pkg)
                if (digits.length >= 11) i.putExtra("jid", "$digits@s.whatsapp.net")
                // A missing package throws ActivityNotFoundException and the loop moves on to the
                // next one; the first success returns.
                startActivity(i)
                return
            } catch (e: ActivityNotFoundException) { /* not installed--next */ }
        }
        try {
            // The chooser is reached only when neither package accepted the intent.
            startActivity(Intent.createChooser(send, getString(R.string.app_name)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No app on this phone can send pictures", Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * These codes route results back in onActivityResult and onRequestPermissionsResult; they
         * only need to differ from each other.
         */
        private const val REQ_UPLOAD = 7
        private const val REQ_GEO = 8
    }
}
