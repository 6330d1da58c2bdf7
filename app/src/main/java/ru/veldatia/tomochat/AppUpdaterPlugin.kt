/*
 * Downloads an APK from a URL given by the web layer on a background thread into an app-private
 * updates folder, then hands it to the system package installer through a FileProvider URI.
 * downloadAndInstall checks the install-from-unknown-sources permission and resolves the call at
 * once with started; everything after that reaches JavaScript as downloadProgress,
 * downloadComplete or downloadError listener events, all posted to the main thread. The cancelled
 * flag and downloadThread are shared between the plugin calls and the worker: cancelDownload and
 * handleOnDestroy set the flag and interrupt the thread, and a new download interrupts any earlier
 * one.
 */
package ru.veldatia.tomochat

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.content.FileProvider

import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

@CapacitorPlugin(name = "AppUpdater")
class AppUpdaterPlugin : Plugin() {

    /**
     * Listener events and the installer activity are started from the main looper, never from the
     * download thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Read by both the worker and main-thread callbacks, so it is atomic; it is reset to false
     * only when a new download starts.
     */
    private val cancelled = AtomicBoolean(false)
    private var downloadThread: Thread? = null

    @PluginMethod
    fun canInstallPackages(call: PluginCall) {
        val allowed = activity.packageManager.canRequestPackageInstalls()
        val ret = JSObject()
        ret.put("allowed", allowed)
        call.resolve(ret)
    }

    @PluginMethod
    fun openInstallPermissionSettings(call: PluginCall) {
        openInstallPermissionSettings()
        call.resolve()
    }

    @PluginMethod
    fun downloadAndInstall(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("url required")
            return
        }
        val fileName = safeFileName(call.getString("fileName") ?: "tomochat-update.apk")
        // Without the permission the settings page is opened and the call is rejected with code
        // install_permission_required, so the caller must invoke this method again after the user
        // grants it.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            openInstallPermissionSettings()
            call.reject(
                "Разрешите установку из этого источника в настройках",
                "install_permission_required",
            )
            return
        }

        // The flag is cleared before interrupting, so the old thread exits through its interrupt
        // check and stays silent, while the new thread's progress events are not suppressed.
        cancelled.set(false)
        downloadThread?.interrupt()
        downloadThread = null

        // Resolving before the thread starts means the promise reports only that the download
        // began, not its outcome.
        call.resolve(
            JSObject().apply {
                put("started", true)
            },
        )

        val thread = Thread(
            { runDownload(url, fileName) },
            "AppUpdater-Download",
        )
        thread.start()
        downloadThread = thread
    }

    @PluginMethod
    fun cancelDownload(call: PluginCall) {
        cancelled.set(true)
        downloadThread?.interrupt()
        downloadThread = null
        call.resolve()
    }

    private fun runDownload(url: String, fileName: String) {
        try {
            val file = downloadApk(url, fileName)
            // A cancel that lands after the last read still discards the file instead of launching
            // the installer.
            if (cancelled.get()) {
                file.delete()
                return
            }
            // A newer download interrupted this one. It writes the same file and reports for itself.
            if (Thread.currentThread().isInterrupted) return
            // Posted ahead of onDownloadReady, so listeners get it before the completion event.
            emitProgress(100, "installing", file.length(), file.length())
            mainHandler.post { onDownloadReady(file) }
        } catch (e: InterruptedException) {
            // cancelled, or replaced by a newer download
        } catch (e: Exception) {
            // Failures are reported only for a live download; a cancelled or superseded one ends
            // silently.
            if (!cancelled.get() && !Thread.currentThread().isInterrupted) {
                mainHandler.post { onDownloadFailed() }
            }
        }
    }

    @Throws(IOException::class, InterruptedException::class)
    private fun downloadApk(url: String, fileName: String): File {
        // updatesDir deletes every earlier APK, so only this download's file remains in the
        // folder.
        val dir = updatesDir()
        val target = File(dir, fileName)
        if (target.exists()) {
            target.delete()
        }

        val connection = openConnection(url)
        var downloaded = 0L
        var total = 0L
        try {
            val code = connection.responseCode
            // HTTP_OK is 200, so any 2xx status is accepted and everything else, including
            // unfollowed redirects, fails.
            if (code !in HttpURLConnection.HTTP_OK..299) {
                throw IllegalStateException("HTTP $code")
            }
            // contentLengthLong is -1 when the server sends no length; it becomes 0 so
            // progressPercent switches to its size-based estimate.
            total = connection.contentLengthLong
            if (total < 0) total = 0L
            emitProgress(0, "downloading", 0L, total)

            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(65536)
                    var lastReportAt = 0L
                    while (true) {
                        // Checked before every read; the InterruptedException is caught quietly in
                        // runDownload.
                        if (cancelled.get() || Thread.currentThread().isInterrupted) throw InterruptedException("cancelled")
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        val now = System.currentTimeMillis()
                        // Events are throttled to at most one per 120 ms.
                        if (now - lastReportAt >= 120L) {
                            lastReportAt = now
                            emitProgress(
                                progressPercent(downloaded, total),
                                "downloading",
                                downloaded,
                                total,
                            )
                        }
                    }
                    output.flush()
                    // Syncing puts the bytes on disk before the installer reads them; a sync
                    // failure is not treated as a download failure.
                    try {
                        output.fd.sync()
                    } catch (e: Exception) {
                        // ignore
                    }
                }
            }

            // A body under 10,000 bytes, such as an error page, is rejected and removed.
            if (!target.exists() || target.length() < 10_000L) {
                target.delete()
                throw IllegalStateException("downloaded file is invalid")
            }
            return target
        } finally {
            connection.disconnect()
        }
    }

    /**
     * With a known total, 5 MiB of 10 MiB gives 50, capped at 99 so 100 appears only with the
     * installing phase. With no total, each 512 KiB adds one, so 3 MiB gives 6.
     */
    private fun progressPercent(downloaded: Long, total: Long): Int {
        if (total > 0L) {
            return ((downloaded * 100L) / total).toInt().coerceIn(0, 99)
        }
        if (downloaded <= 0L) return 0
        return (downloaded / (512L * 1024L)).toInt().coerceAtMost(99)
    }

    /**
     * The flag is checked again on the main thread, so events already queued when a cancel arrives
     * are dropped.
     */
    private fun emitProgress(percent: Int, phase: String, downloaded: Long, total: Long) {
        if (cancelled.get()) return
        mainHandler.post {
            if (cancelled.get()) return@post
            val payload = JSObject()
            payload.put("percent", percent)
            payload.put("phase", phase)
            payload.put("downloaded", downloaded)
            payload.put("total", total)
            notifyListeners("downloadProgress", payload)
        }
    }

    /**
     * downloadComplete is sent only after startActivity returns; ActivityNotFoundException becomes
     * install_launch_failed, while other exceptions are not caught here.
     */
    private fun onDownloadReady(file: File) {
        try {
            launchInstaller(file)
            notifyListeners("downloadComplete", JSObject())
        } catch (e: ActivityNotFoundException) {
            val payload = JSObject()
            payload.put("message", "install_launch_failed")
            notifyListeners("downloadError", payload)
        }
    }

    private fun onDownloadFailed() {
        val payload = JSObject()
        payload.put("message", "download_failed")
        notifyListeners("downloadError", payload)
    }

    override fun handleOnDestroy() {
        cancelled.set(true)
        downloadThread?.interrupt()
        downloadThread = null
        super.handleOnDestroy()
    }

    private fun openInstallPermissionSettings() {
        // The package URI opens this app's own entry in the unknown-sources settings.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
        }
        activity.startActivity(intent)
    }

    private fun launchInstaller(file: File) {
        // getUriForFile throws IllegalArgumentException if the file is outside the paths
        // configured for this authority.
        val authority = "${context.packageName}.fileprovider"
        val apkUri = FileProvider.getUriForFile(context, authority, file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, MIME_APK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        grantUriPermissionToHandlers(apkUri, intent)
        activity.startActivity(intent)
    }

    /**
     * Read access is granted to each activity that resolves the intent, in addition to the intent
     * flag; Android 13 and later need the ResolveInfoFlags overload.
     */
    private fun grantUriPermissionToHandlers(uri: Uri, intent: Intent) {
        val pm = context.packageManager
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong()))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        for (info in resolved) {
            context.grantUriPermission(
                info.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
    }

    private fun openConnection(url: String): HttpURLConnection {
        // A URL with a scheme other than http or https fails this cast with ClassCastException,
        // which runDownload reports as download_failed.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 30_000
        conn.readTimeout = 300_000
        // HttpURLConnection does not follow redirects that switch between http and https.
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "$MIME_APK,*/*")
        conn.setRequestProperty("User-Agent", "TomoChat-Android-Updater")
        // Connecting here lets downloadApk read responseCode straight away.
        conn.connect()
        return conn
    }

    private fun updatesDir(): File {
        val dir = File(context.filesDir, "updates")
        // Stale APKs are cleared on each call.
        if (!dir.exists()) dir.mkdirs()
        dir.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".apk", ignoreCase = true) }
            ?.forEach { it.delete() }
        return dir
    }

    private fun safeFileName(input: String): String {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore: "my update!" becomes "my_update_" and then "my_update_.apk"; names are cut
        // to 120 characters before the suffix is added.
        val cleaned = input.replace(Regex("[^a-zA-Z0-9._-]"), "_")
        return cleaned.take(120).let { name ->
            if (name.endsWith(".apk", ignoreCase = true)) name else "$name.apk"
        }
    }

    companion object {
        /**
         * Used as both the installer intent type and the Accept header.
         */
        private const val MIME_APK = "application/vnd.android.package-archive"
    }
}
