/*
 * Lets other apps read files in the cache share folder through content URIs. fileFor turns the
 * URI's last segment into a checked file, which openFile opens read-only and query describes by
 * name and size. getType maps the suffix to a MIME type for the extensions that
 * MainActivity.download keeps. Writes are refused: insert returns null, and update and delete
 * report zero rows.
 */
package com.rallano.field

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves downloaded share files from the cache "share" folder by content:// URI,
 * so other apps can read them.
 */
class ShareProvider : ContentProvider() {

    private fun fileFor(uri: Uri): File {
        val dir = File(context!!.cacheDir, "share").canonicalFile
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        // Plain file names directly inside the share folder only.
        if (!name.matches(Regex("^[\\w.-]+$"))) throw FileNotFoundException()
        // Canonical paths resolve links and dot segments. A name of ".." passes the pattern but
        // resolves to cacheDir, whose parent is not share, so it is rejected.
        val f = File(dir, name).canonicalFile
        // isFile also rejects missing files and folders, which callers see as
        // FileNotFoundException.
        if (f.parentFile != dir || !f.isFile) throw FileNotFoundException()
        return f
    }

    override fun onCreate() = true

    /**
     * mode is ignored, so every caller gets read-only access.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY)

    /**
     * Only the suffix of the last segment is read, not the file itself; an unknown or missing
     * suffix reports image/jpeg.
     */
    override fun getType(uri: Uri): String? = when (
        uri.lastPathSegment?.substringAfterLast('.')?.lowercase()
    ) {
        "mp4" -> "video/mp4"
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    override fun query(
        uri: Uri, c: Array<out String>?, s: String?,
        a: Array<out String>?, o: String?
    ): Cursor {
        // Projection, selection and sort arguments are ignored. A bad URI throws instead of
        // returning an empty cursor.
        val f = fileFor(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            addRow(arrayOf<Any>(f.name, f.length()))
        }
    }

    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
}
