/*
 * Holds content shared into the app until the web layer asks for it, through a Capacitor plugin
 * registered as "Share". Text is stored and, when a bridge is attached, pushed at once as a
 * "shareReceived" event. Media URIs are copied on a background thread into the app cache, and the
 * resulting list replaces the pending files and is sent as "shareFilesReceived" on the UI thread.
 * The two getters hand back what is pending and clear it, and the pending file list is read and
 * written under the plugin's monitor.
 */
package ru.veldatia.tomochat

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import android.webkit.MimeTypeMap
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.FileOutputStream

@CapacitorPlugin(name = "Share")
class SharePlugin : Plugin() {
    /**
     * Last shared text not yet fetched by getSharedText; null means nothing is pending.
     */
    private var pendingSharedText: String? = null
    /**
     * Files from the latest setSharedMedia run; the list is replaced as a whole, so a new share
     * drops earlier unfetched files.
     */
    private var pendingSharedFiles: List<SharedFile> = emptyList()

    /**
     * Describes one cached copy: path is the absolute cache path, name is the provider's name or
     * the generated fallback without the share_ prefix, and size is the number of bytes on disk.
     */
    data class SharedFile(
        val path: String,
        val mimeType: String,
        val name: String,
        val size: Long,
    )

    @PluginMethod
    fun getSharedText(call: PluginCall) {
        val result = JSObject().apply {
            put("text", pendingSharedText)
        }
        // Cleared after reading, so a second call returns no text for the same share.
        pendingSharedText = null
        call.resolve(result)
    }

    @PluginMethod
    fun getSharedFiles(call: PluginCall) {
        // Taken and cleared in one step, so files the copy thread stores meanwhile stay pending.
        val files = synchronized(this) { pendingSharedFiles.also { pendingSharedFiles = emptyList() } }
        call.resolve(buildFilesPayload(files))
    }

    fun setSharedText(text: String?) {
        // Stored even without a bridge so the web side can pull it later; the event fires only for
        // non-null text with a bridge attached.
        pendingSharedText = text
        if (text != null && bridge != null) {
            val data = JSObject().apply { put("text", text) }
            notifyListeners("shareReceived", data)
        }
    }

    fun setSharedMedia(uris: List<Uri>, fallbackMimeType: String) {
        // Copying runs on a new thread so the caller is not blocked by stream reads.
        Thread {
            val copied = ArrayList<SharedFile>()
            for (uri in uris) {
                val file = copyToCache(uri, fallbackMimeType)
                // URIs that fail to copy are skipped, so the list can be shorter than uris.
                if (file != null) copied += file
            }
            synchronized(this@SharePlugin) { pendingSharedFiles = copied }
            if (copied.isNotEmpty() && bridge != null) {
                // Listeners are notified on the activity's UI thread.
                bridge.activity.runOnUiThread {
                    notifyListeners("shareFilesReceived", buildFilesPayload(copied))
                }
            } else if (copied.isEmpty()) {
                Log.w("SharePlugin", "share: ни один из ${uris.size} файлов не скопировался")
            }
        }.start()
    }

    /**
     * Builds { files: [ {path, mimeType, name, size}, ... ] }; an empty list gives an empty array.
     */
    private fun buildFilesPayload(list: List<SharedFile>): JSObject {
        val arr = JSArray()
        for (f in list) {
            arr.put(JSObject().apply {
                put("path", f.path)
                put("mimeType", f.mimeType)
                put("name", f.name)
                put("size", f.size)
            })
        }
        return JSObject().apply { put("files", arr) }
    }

    /**
     * Копирует файл по content-URI в кэш-папку приложения через ContentResolver.
     * Сохраняем фактический mimeType (картинка, видео, аудио или любой документ).
     */
    private fun copyToCache(uri: Uri, fallbackMimeType: String): SharedFile? {
        try {
            val cr = bridge.context.contentResolver
            val mimeType = cr.getType(uri) ?: fallbackMimeType
            // Example: a provider reporting image/jpeg gives the extension jpg; an unknown type
            // falls back to bin.
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "bin"
            val name = resolveFileName(uri) ?: "shared_${System.currentTimeMillis()}.$ext"
            val cacheDir = bridge.context.cacheDir
            val fileName = File(name).name.ifEmpty { "shared_${System.currentTimeMillis()}.$ext" }
            // The millisecond prefix keeps copies made at different moments from overwriting each
            // other.
            val destFile = File(cacheDir, "share_${System.currentTimeMillis()}_$fileName")
            // Rejects any name whose canonical path does not sit directly inside cacheDir.
            if (destFile.canonicalFile.parentFile != cacheDir.canonicalFile) {
                Log.e("SharePlugin", "copyToCache: invalid file name")
                return null
            }
            cr.openInputStream(uri)?.use { input ->
                FileOutputStream(destFile).use { output ->
                    input.copyTo(output, 8192)
                }
            }
            // Size is read from the written file, not taken from the provider.
            return SharedFile(
                path = destFile.absolutePath,
                mimeType = mimeType,
                name = name,
                size = destFile.length(),
            )
        } catch (e: Exception) {
            // Any exception drops just this URI by returning null.
            Log.e("SharePlugin", "copyToCache failed: ${e.message}")
            return null
        }
    }

    /**
     * Returns the DISPLAY_NAME value from the first row; falls back to the URI's last path segment
     * when there is no cursor, no row or no such column.
     */
    private fun resolveFileName(uri: Uri): String? {
        val cursor = bridge.context.contentResolver.query(uri, null, null, null, null)
        cursor?.use {
            val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (it.moveToFirst() && nameIndex >= 0) {
                return it.getString(nameIndex)
            }
        }
        return uri.lastPathSegment
    }
}
