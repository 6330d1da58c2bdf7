/*
 * Stand-in for the device's MediaStore provider (the "media" authority), which Robolectric lacks:
 * it keeps each inserted row and the bytes written to it (in a folder of the app's files), and
 * answers insert, openFile for writing, update and delete, the calls MediaSaverPlugin makes.
 */
package ru.veldatia.tomochat.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {
    /** The stored rows by their content URI, in the order inserted. */
    val rows = linkedMapOf<Uri, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, nextId++).also { rows[it] = ContentValues(values) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (uri !in rows) throw FileNotFoundException("no row $uri")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val row = rows[uri] ?: return 0
        values?.let(row::putAll)
        return 1
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        file(uri).delete()
        return if (rows.remove(uri) != null) 1 else 0
    }

    /** Where the bytes written to [uri] are kept. */
    fun file(uri: Uri): File =
        File(context!!.filesDir, "media").apply { mkdirs() }.resolve(uri.path!!.trim('/').replace('/', '_'))

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null
}
