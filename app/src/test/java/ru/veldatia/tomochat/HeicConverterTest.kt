/*
 * Exercises the HEIC-to-JPEG plugin through a started Host, which routes each call to the plugin
 * and returns an Answer carrying either data or a rejection message. A real PNG from the app's
 * drawables is sent as base64, and the returned bytes are checked to be a JPEG of the same size.
 * Rejection text is checked for empty and undecodable input. A second test shows that quality
 * values outside 1..100 are clamped, by comparing the output bytes.
 */
package ru.veldatia.tomochat

import android.graphics.BitmapFactory
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [RecordingWebView::class])
class HeicConverterTest {
    /**
     * The 24×24 notification icon from the source tree, read relative to the module directory that
     * Robolectric runs in, gives a decodable image without a fixture file.
     */
    private val png = Base64.encodeToString(File("src/main/res/drawable/ic_stat_notify.png").readBytes(), Base64.NO_WRAP)

    /**
     * The !! makes a call that yields no Answer fail the test at once, instead of failing later on
     * a null.
     */
    private fun Host.jpeg(options: JSONObject) = call("HeicConverter", "toJpeg", options)!!

    @Test
    fun convertsADecodableImageToJpegAndRejectsWhatItCannotRead() {
        val host = Host {}.start()
        val answer = host.jpeg(JSONObject().put("base64", png))
        val jpeg = Base64.decode(answer.data.getString("base64"), Base64.DEFAULT)
        // inJustDecodeBounds makes BitmapFactory read only the header and fill outMimeType, so the
        // format is checked without decoding pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, options)
        assertEquals("image/jpeg", options.outMimeType)
        // The icon is 24×24, so equal width and height show that conversion keeps the source
        // dimensions.
        assertEquals(24 to 24, answer.data.getInt("width") to answer.data.getInt("height"))
        assertEquals("base64 is empty", host.jpeg(JSONObject().put("base64", "")).message)
        // These bytes do not decode as an image; only the prefix of the message is fixed, since
        // the rest may carry the decoder's detail.
        assertTrue(host.jpeg(JSONObject().put("base64", "AAECAwQFBgc=")).message!!.startsWith("decode_failed"))
    }

    @Test
    fun clampsTheQuality() {
        val host = Host {}.start()
        fun at(quality: Int) = host.jpeg(JSONObject().put("base64", png).put("quality", quality)).data.getString("base64")
        // Identical output for 0 and 1, and for 150 and 100, while 1 and 100 differ, shows the
        // quality is clamped into 1..100 rather than passed through or rejected.
        assertEquals(at(1), at(0))
        assertEquals(at(100), at(150))
        assertNotEquals(at(1), at(100))
    }
}
