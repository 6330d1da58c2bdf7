/*
 * Tests the share plugin with SEND and SEND_MULTIPLE intents delivered through the host. Shared
 * text is kept for one getSharedText call. Shared files are copied into the app cache in the
 * background, announced with an event, and kept for one getSharedFiles call; shares with no text
 * or no streams deliver nothing.
 */
package ru.veldatia.tomochat

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.start.newIntent
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ShareTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun sharedTextIsHandedOutOnceAndEmptySharesDeliverNothing() {
        val host = Host {}.start()
        host.listen("Share", "shareReceived")
        host.listen("Share", "shareFilesReceived")
        newIntent(host, JSONObject("""{"action":"android.intent.action.SEND","type":"text/plain","text":"hello"}"""))
        assertEquals("hello", host.call("Share", "getSharedText")!!.data.getString("text"))
        // The text is handed out once, after which getSharedText has no text.
        assertFalse(host.call("Share", "getSharedText")!!.data.has("text"))
        newIntent(host, JSONObject("""{"action":"android.intent.action.SEND","type":"text/plain"}"""))
        newIntent(host, JSONObject("""{"action":"android.intent.action.SEND_MULTIPLE","type":"image/*"}"""))
        // A SEND without text and a SEND_MULTIPLE without streams raise no event, so only the
        // first share is announced.
        assertEquals(listOf("Share.shareReceived"), host.events.map { it.first })
    }

    @Test
    fun sharedFilesAreCopiedIntoTheCacheUnderTheLastPartOfTheirName() {
        val host = Host {}.start()
        host.listen("Share", "shareFilesReceived")
        // note.txt sits in the temporary root, next to the empty "sub" folder.
        File(tmp.newFolder("sub").parentFile, "note.txt").writeText("notes")
        tmp.newFile("b.bin").writeBytes(ByteArray(300) { it.toByte() })
        val root = tmp.root.absolutePath
        newIntent(host, JSONObject().put("action", "android.intent.action.SEND_MULTIPLE").put("type", "*/*")
            .put("streams", JSONArray(listOf("file://$root/sub/..%2Fnote.txt", "file://$root/missing.txt", "file://$root/b.bin"))))
        val until = System.currentTimeMillis() + 3000
        // Copying runs off the main thread, so the test polls for up to 3 seconds until the event
        // arrives.
        while (host.events.isEmpty() && System.currentTimeMillis() < until) host.pump(20)
        val files = host.call("Share", "getSharedFiles")!!.data.getJSONArray("files")
        // The event payload must equal what getSharedFiles returns.
        assertEquals(host.events.single().second.toString(), JSONObject().put("files", files).toString())
        val cache = host.activity.cacheDir
        for ((i, expected) in listOf(Triple("../note.txt", "_note.txt", 5L), Triple("b.bin", "_b.bin", 300L)).withIndex()) {
            val f = files.getJSONObject(i)
            val copy = File(f.getString("path"))
            // The reported name keeps "../", but the copy is created directly in the cache under a
            // name ending in "_note.txt", with full size and the intent's MIME type.
            assertEquals(listOf(expected.first, cache, true, expected.third, "*/*"),
                listOf(f.getString("name"), copy.parentFile, copy.name.endsWith(expected.second), copy.length(), f.getString("mimeType")))
            assertEquals(expected.third, f.getLong("size"))
        }
        // The files are handed out once; a second call returns an empty list.
        assertEquals(0, host.call("Share", "getSharedFiles")!!.data.getJSONArray("files").length())
    }
}
