/*
 * Tests the media-saving plugin, which takes either a URL to download or base64 data. It writes
 * the bytes into a shared album and answers with the new content URI. The `saved` helper looks
 * that URI up in the host's gallery record, checks that the row was finished, and returns the
 * relative path, name and written bytes. This lets the tests check the folder chosen for each MIME
 * type, the cleaning of file names, the stripping of a data-URL prefix, and the rejection
 * messages.
 */
package ru.veldatia.tomochat

import android.net.Uri
import android.provider.MediaStore.MediaColumns
import android.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.start.serve
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MediaSaverTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Only these bytes have to round-trip unchanged; they are not a real image.
     */
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)

    private fun Host.saved(answer: Host.Answer?): Pair<String, ByteArray> {
        val uri = Uri.parse(answer!!.data.getString("uri"))
        val row = gallery.rows.getValue(uri)
        // IS_PENDING must be back to 0, which shows the row was released after writing and not
        // left hidden.
        assertEquals(0, row.getAsInteger(MediaColumns.IS_PENDING))
        return "${row.getAsString(MediaColumns.RELATIVE_PATH)}/${row.getAsString(MediaColumns.DISPLAY_NAME)}" to
            gallery.file(uri).readBytes()
    }

    @Test
    fun savesAServedFileToTheAlbumAndRejectsA404() {
        File(tmp.root, "photo.png").writeBytes(png)
        // Port 0 lets the system pick a free port, which is then read back from server.address.
        val server = serve(0, tmp.root)
        try {
            val host = Host {}.start()
            val url = "http://127.0.0.1:${server.address.port}/"
            val (path, bytes) = host.saved(host.call("MediaSaver", "save", JSONObject().put("url", url + "photo.png")))
            // Without a file name, the saved name is built from a fixed prefix, eight digits, an
            // underscore and six digits, and the extension is taken from the served file.
            assertTrue(path, path.matches(Regex("Pictures/TomoChat/TomoChat_\\d{8}_\\d{6}\\.png")))
            assertArrayEquals(png, bytes)
            // A 404 reply is turned into a rejection that names the HTTP status, instead of saving
            // the error body.
            assertEquals("сервер ответил HTTP 404", host.call("MediaSaver", "save", JSONObject().put("url", url + "none"))!!.message)
        } finally {
            // The server is stopped in finally so that its port and thread are freed even when an
            // assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun cleansTheNameAndStripsTheDataUrlPrefix() {
        val host = Host {}.start()
        val base64 = Base64.encodeToString(png, Base64.NO_WRAP)
        fun save(data: String, mime: String, name: String) =
            host.saved(host.call("MediaSaver", "save", JSONObject().put("base64", data).put("mimeType", mime).put("fileName", name)))
        // Slash, colon and question mark each become an underscore, the data-URL prefix is dropped
        // before decoding, and the upper-case MIME type still maps to Pictures with a .png
        // extension.
        assertEquals("Pictures/TomoChat/a_b_c_.png", save("data:image/png;base64,$base64", "IMAGE/PNG", "a/b:c?").first)
        assertArrayEquals(png, save("data:image/png;base64,$base64", "image/png", "x").second)
        // A video MIME type goes to Movies, and a name that already has an extension is kept as
        // given, case included.
        val (path, bytes) = save(base64, "video/mp4", "clip.MOV")
        assertEquals("Movies/TomoChat/clip.MOV", path)
        assertArrayEquals(png, bytes)
        // A call with neither url nor base64 is rejected with the Russian "nothing to save"
        // message.
        assertEquals("Нечего сохранять: не передан ни url, ни base64", host.call("MediaSaver", "save")!!.message)
    }
}
