/*
 * Takes a base64-encoded image from the Capacitor bridge, re-encodes it as JPEG and returns the
 * base64 JPEG with its width and height. toJpeg checks the input and clamps quality on the calling
 * thread. It then hands the work to a new thread running handleToJpeg, which decodes through
 * ImageDecoder on API 28+ and through BitmapFactory below that. Each failure path ends in
 * call.reject.
 */
package ru.veldatia.tomochat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.os.Build
import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
* Конвертация HEIC/HEIF → JPEG через нативный Android framework.
*
* Если декодер не справился — вернётся `decode_failed`.
*
* Работу делаем в отдельном потоке, чтобы не блокировать UI. Результат
* возвращаем base64 JPEG в JS-мост вместе с шириной и высотой.
*/
@CapacitorPlugin(name = "HeicConverter")
class HeicConverterPlugin : Plugin() {
	companion object {
		private const val TAG = "HeicConverterPlugin"
		private const val DEFAULT_QUALITY = 92

		@JvmStatic
		fun requestSoftwareMutableBitmap(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
			decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
			decoder.isMutableRequired = true
		}
	}

	@PluginMethod
	fun toJpeg(call: PluginCall) {
		// A missing key and an empty string both end up empty and are rejected before any thread
		// starts.
		val base64 = call.getString("base64").orEmpty()
		if (base64.isEmpty()) {
			call.reject("base64 is empty")
			return
		}
		// Quality falls back to 92 when absent and is clamped, so 0 becomes 1 and 150 becomes 100.
		val quality = (call.getInt("quality") ?: DEFAULT_QUALITY).coerceIn(1, 100)
		// The call is resolved or rejected later from this worker thread, not from the bridge
		// thread.
		Thread { handleToJpeg(base64, quality, call) }.start()
	}

	private fun handleToJpeg(base64: String, quality: Int, call: PluginCall) {
		try {
			val bytes = Base64.decode(base64, Base64.DEFAULT)
			// A null bitmap (the decoder gave up without throwing) is reported as plain
			// decode_failed.
			val bitmap: Bitmap = decode(bytes)
				?: run {
					call.reject("decode_failed")
					return
				}
			// The input size is only the starting buffer capacity, and the stream grows if the
			// JPEG is larger.
			val out = ByteArrayOutputStream(bytes.size)
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
			bitmap.recycle()
			val outB64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
			val ret = JSObject()
			ret.put("base64", outB64)
			ret.put("width", bitmap.width)
			ret.put("height", bitmap.height)
			call.resolve(ret)
		} catch (t: Throwable) {
			Log.w(TAG, "HEIC decode failed", t)
			call.reject("decode_failed: ${t.message}")
		}
	}

	private fun decode(bytes: ByteArray): Bitmap? {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			val source = ImageDecoder.createSource(ByteBuffer.wrap(bytes))
			return ImageDecoder.decodeBitmap(source, HeicHeaderListener())
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
	}
}
