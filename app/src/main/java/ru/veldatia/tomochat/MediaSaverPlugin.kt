/*
 * Saves an image or video into the shared MediaStore under Pictures/TomoChat or Movies/TomoChat
 * and returns its content URI to JS. save chooses the source: a url is downloaded over
 * HttpURLConnection, otherwise a base64 payload, optionally with a data-URL prefix, is decoded.
 * Both sources stream into writeToGallery. writeToGallery inserts a pending row, copies the bytes,
 * then clears IS_PENDING, and deletes the row if the copy fails. The work runs on a new thread,
 * and any exception becomes a rejection.
 */
package ru.veldatia.tomochat

import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Сохраняет медиа в общую галерею устройства (MediaStore). Файл становится
 * доступен через любой файловый менеджер телефона по пути
 * `Pictures/TomoChat` или `Movies/TomoChat`.
 */
@CapacitorPlugin(name = "MediaSaver")
class MediaSaverPlugin : Plugin() {
	companion object {
		private const val TAG = "MediaSaverPlugin"
		private const val ALBUM = "TomoChat"
	}

	/**
	 * Принимает `url` (http) или `base64` и `mimeType`. Возвращает
	 * `{ uri }` — content://-uri, по которому файл доступен для
	 * чтения/шаринга. Параметр `fileName` опционален — иначе генерим
	 * по mimeType + timestamp.
	 */
	@PluginMethod
	fun save(call: PluginCall) {
		// url wins: when both url and base64 are given, base64 is ignored.
		val url = call.getString("url").orEmpty().trim()
		val base64 = call.getString("base64").orEmpty().trim()
		if (url.isEmpty() && base64.isEmpty()) {
			call.reject("Нечего сохранять: не передан ни url, ни base64")
			return
		}
		// It is lowercased so the video/ prefix check and the extension lookup see a normalized
		// type. When it is empty, saveFromUrl uses the response Content-Type instead.
		val mimeType = call.getString("mimeType").orEmpty().trim().lowercase()
		val fileName = call.getString("fileName").orEmpty().trim()
		Thread {
			try {
				val uri =
					if (url.isNotEmpty()) saveFromUrl(url, mimeType, fileName)
					else saveFromBase64(base64, mimeType, fileName)
				val data = JSObject().apply { put("uri", uri.toString()) }
				call.resolve(data)
			} catch (e: Exception) {
				Log.e(TAG, "не удалось сохранить в галерею", e)
				call.reject(e.message ?: "не удалось сохранить в галерею", e)
			}
		}.start()
	}

	/**
	 * connect() runs here, so network errors are raised before any MediaStore row exists.
	 * readTimeout limits each blocking read, not the whole download.
	 */
	private fun openConnection(url: String): HttpURLConnection {
		val conn = URL(url).openConnection() as HttpURLConnection
		conn.requestMethod = "GET"
		conn.connectTimeout = 30_000
		conn.readTimeout = 300_000
		conn.instanceFollowRedirects = true
		conn.setRequestProperty("User-Agent", "TomoChat-Android")
		conn.connect()
		return conn
	}

	/**
	 * Given "photo" with image/png, this returns "photo.png". Given "a/b.jpg", it returns
	 * "a_b.jpg" unchanged because the name has a dot, even if that extension differs from the
	 * type. An empty name gives TomoChat_yyyyMMdd_HHmmss plus the extension, which falls back to
	 * mp4 or jpg when the type is unknown.
	 */
	private fun resolveFileName(input: String, mimeType: String, isVideo: Boolean): String {
		/* Фильтруем запрещённые символы FS. */
		val rawName = input.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
		if (rawName.isNotEmpty() && rawName.indexOf('.') >= 0) return rawName
		val ext =
			MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType)
				?: if (isVideo) "mp4" else "jpg"
		if (rawName.isNotEmpty()) return "$rawName.$ext"
		val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
		return "TomoChat_$stamp.$ext"
	}

	private fun saveFromBase64(base64: String, mimeType: String, fileName: String): Uri {
		// Taking everything after "base64," strips a data-URL prefix such as
		// data:image/png;base64, and leaves a bare payload unchanged.
		val payload = base64.substringAfter("base64,", base64)
		val bytes = Base64.decode(payload, Base64.DEFAULT)
		// The whole decoded payload is held in memory before it is copied.
		return ByteArrayInputStream(bytes).use { input ->
			writeToGallery(input, mimeType, fileName)
		}
	}

	private fun saveFromUrl(url: String, mimeType: String, fileName: String): Uri {
		val conn = openConnection(url)
		try {
			val code = conn.responseCode
			// A non-2xx status throws before a gallery row is created, and the finally block still
			// disconnects.
			if (code !in 200..299) {
				throw IllegalStateException("сервер ответил HTTP $code")
			}
			// "image/jpeg; charset=x" becomes "image/jpeg". A missing header gives an empty type,
			// which means the Images collection, no MIME_TYPE column and a jpg extension.
			val effMime = mimeType.ifEmpty {
				conn.contentType?.substringBefore(';')?.trim()?.lowercase().orEmpty()
			}
			return conn.inputStream.use { input -> writeToGallery(input, effMime, fileName) }
		} finally {
			conn.disconnect()
		}
	}

	private fun writeToGallery(input: InputStream, mimeType: String, fileName: String): Uri {
		// Any type not starting with video/, including an empty one, goes to the Images collection
		// and Pictures.
		val isVideo = mimeType.startsWith("video/")
		val collection =
			if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
			else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
		val relativeRoot =
			if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
		val displayName = resolveFileName(fileName, mimeType, isVideo)
		val values = ContentValues().apply {
			put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
			if (mimeType.isNotEmpty()) put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
			put(MediaStore.MediaColumns.RELATIVE_PATH, "$relativeRoot/$ALBUM")
			// IS_PENDING=1 keeps the row hidden from other apps until its bytes are fully written.
			put(MediaStore.MediaColumns.IS_PENDING, 1)
		}
		val resolver = context.contentResolver
		val uri = resolver.insert(collection, values)
			?: throw IllegalStateException("MediaStore не дал записать файл")
		try {
			val out = resolver.openOutputStream(uri)
				?: throw IllegalStateException("MediaStore не открыл поток на запись")
			// The copy uses a 64 KiB buffer, and the caller closes the input stream.
			out.use { output -> input.copyTo(output, 65536) }
		} catch (e: Exception) {
			/* При ошибке записи вычищаем недописанный IS_PENDING-файл. */
			try { resolver.delete(uri, null, null) } catch (_: Throwable) {}
			// The rethrow makes save reject instead of returning a URI to a deleted row.
			throw e
		}
		// The file is published only after a complete copy, by clearing IS_PENDING.
		val ready = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
		resolver.update(uri, ready, null, null)
		return uri
	}
}
