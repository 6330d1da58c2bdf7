/*
 * Tests the AppUpdater plugin through a started Host. Downloads come from local servers over a
 * temporary folder, and serve(0, …) takes any free port, which is read back from server.address.
 * Calls go through host.call, and events reach host.events as name and data pairs once they are
 * subscribed in host(). After a download the installer is checked as the next activity started.
 * The private progress formula is called by reflection.
 */
package ru.veldatia.tomochat

import androidx.core.content.FileProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView
import ru.veldatia.tomochat.start.serve
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AppUpdaterTest {
    /**
     * A new folder for each test; a served URL's path is a file name inside it.
     */
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Starts the host with installs allowed or refused, listening to the download events. FileProvider
     * keeps the roots it read in a static cache, which would still point at an earlier test's folders.
     */
    private fun host(allowed: Boolean) = Host {}.start().apply {
        // The reflection needs the field name sCache to exist and the cache to be a HashMap, or
        // this throws.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // Robolectric's package manager answers canRequestPackageInstalls with this value, and
        // that picks the plugin's allowed or refused path.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(allowed)
        // Each event then lands in host.events named "AppUpdater.<event>".
        for (event in listOf("downloadProgress", "downloadComplete", "downloadError")) listen("AppUpdater", event)
    }

    /**
     * putOpt leaves fileName out when name is null. The !! fails the test if the call gets no
     * answer.
     */
    private fun Host.download(url: String, name: String? = null) =
        call("AppUpdater", "downloadAndInstall", JSONObject().put("url", url).putOpt("fileName", name))!!

    private fun Host.waitFor(event: String) {
        // Polls up to 100 times with a pump of 50 between polls. On timeout it returns quietly, so
        // the assertions that follow are what fail.
        repeat(100) { if (events.any { it.first == "AppUpdater.$event" }) return else pump(50) }
    }

    /**
     * A getter, so each read takes the next started activity. A second read gives the one after it
     * or null, which the last two assertions of the superseding test rely on.
     */
    private val started get() = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun downloadsAndStartsTheInstallerThroughTheFileProvider() {
        // 300,000 bytes, enough to produce several progress events.
        File(tmp.root, "app.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        val server = serve(0, tmp.root)
        try {
            val host = host(true)
            assertEquals(true, host.call("AppUpdater", "canInstallPackages")!!.data.getBoolean("allowed"))
            // The fileName "tomo chat 1.5" comes back in the installer's URI as tomo_chat_1.5.apk
            // under updates/.
            assertEquals(true, host.download("http://127.0.0.1:${server.address.port}/app.apk", "tomo chat 1.5").data.getBoolean("started"))
            host.waitFor("downloadComplete")
            host.pump(100)
            val installer = started
            assertEquals("content://ru.veldatia.tomochat.fileprovider/updates/tomo_chat_1.5.apk", installer.dataString)
            assertEquals("application/vnd.android.package-archive", installer.type)
            // Reading through the content resolver shows the provider serves the path and that all
            // 300,000 bytes were saved.
            assertEquals(300_000, host.activity.contentResolver.openInputStream(installer.data!!)!!.use { it.readBytes().size })
            val progress = host.events.filter { it.first == "AppUpdater.downloadProgress" }.map { it.second }
            for (p in progress.dropLast(1)) {
                assertEquals("downloading", p.getString("phase"))
                // Every event before the last caps the percent at 99. For example, 150,000 bytes
                // gives 50, while 300,000 would give 100 but reads 99.
                assertEquals(minOf(99L, p.getLong("downloaded") * 100 / 300_000), p.getLong("percent"))
            }
            assertEquals("100 installing", progress.last().let { "${it.getInt("percent")} ${it.getString("phase")}" })
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun refusedInstallsOpenTheSettingsAndReject() {
        val host = host(false)
        // A missing url is rejected even with installs refused, so this check comes before the
        // permission one.
        assertEquals("url required", host.call("AppUpdater", "downloadAndInstall")!!.message)
        // Nothing is fetched from port 1: the refusal answers first, and the next assertion sees
        // the settings screen for this package.
        assertEquals("install_permission_required", host.download("http://127.0.0.1:1/app.apk").data.getString("code"))
        assertEquals("package:ru.veldatia.tomochat", started.dataString)
    }

    @Test
    fun aTooSmallFileOrA404EndsInAnErrorAndCancelStopsTheDownload() {
        // A 9,999-byte file is treated as a failure, just like the missing none.apk.
        File(tmp.root, "small.apk").writeBytes(ByteArray(9_999))
        // At 3,000,000 bytes the file is still being read when cancelDownload arrives.
        File(tmp.root, "big.apk").writeBytes(ByteArray(3_000_000))
        val server = serve(0, tmp.root)
        try {
            val host = host(true)
            val url = "http://127.0.0.1:${server.address.port}/"
            for (name in listOf("small.apk", "none.apk")) {
                // Cleared each round so that events.last() is this download's error.
                host.events.clear()
                host.download(url + name)
                host.waitFor("downloadError")
                assertEquals("download_failed", host.events.last().second.getString("message"))
            }
            host.events.clear()
            host.download(url + "big.apk")
            host.call("AppUpdater", "cancelDownload")
            host.pump(1000)
            // After the cancel only progress events may appear: no complete, no error, and no
            // installer.
            assertEquals(listOf<String>(), host.events.map { it.first }.filter { it != "AppUpdater.downloadProgress" })
            assertNull(started)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun aNewDownloadStopsTheOneStillReadingSoOnlyItInstalls() {
        File(tmp.root, "big.apk").writeBytes(ByteArray(3_000_000))
        File(tmp.root, "app.apk").writeBytes(ByteArray(300_000) { it.toByte() })
        val slow = serve(0, tmp.root)
        val fast = serve(0, tmp.root)
        try {
            val host = host(true)
            host.download("http://127.0.0.1:${slow.address.port}/big.apk")
            // Waits until the slow download has read some bytes, so the second download starts
            // while the first is still reading.
            repeat(100) { if (host.events.none { it.second.optLong("downloaded") > 0 }) host.pump(20) }
            host.download("http://127.0.0.1:${fast.address.port}/app.apk")
            host.waitFor("downloadComplete")
            host.pump(2000)
            // Exactly one download completes, and the installer below shows it is the 300,000-byte
            // one.
            assertEquals(1, host.events.count { it.first == "AppUpdater.downloadComplete" })
            assertEquals(300_000, host.activity.contentResolver.openInputStream(started.data!!)!!.use { it.readBytes().size })
            // No second installer follows the first.
            assertNull(started)
        } finally {
            slow.stop(0)
            fast.stop(0)
        }
    }

    @Test
    fun progressIsThePercentOfTheTotalElseAStepPerHalfMegabyte() {
        val plugin = Host {}.start().activity.bridge.getPlugin("AppUpdater").instance
        // progressPercent is private and takes two longs, so it is reached by reflection.
        val method = plugin.javaClass.getDeclaredMethod("progressPercent", Long::class.java, Long::class.java)
        method.isAccessible = true
        fun at(downloaded: Long, total: Long) = method.invoke(plugin, downloaded, total) as Int
        // 100 of 200 gives 50, and 200 of 200 is held at 99. With a total of 0 each 524,288 bytes
        // is one step, so 3 × 524,288 + 1 gives 3. 2^40 bytes is held at 99.
        assertEquals(listOf(0, 50, 99, 0, 3, 99), listOf(at(0, 200), at(100, 200), at(200, 200), at(0, 0), at(3 * 524_288L + 1, 0), at(1L shl 40, 0)))
    }
}
