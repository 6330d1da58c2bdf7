/*
 * Stand-in for the device's microphone and camera encoder behind MediaRecorder: a Robolectric
 * shadow that, when recording stops, leaves the bytes of the file the run names (source) at the
 * recorder's output path, as the device would leave its recording there. Like the device, it opens
 * the output file once prepared.
 */
package ru.veldatia.tomochat.stubs

import android.media.MediaRecorder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import java.io.File

@Implements(MediaRecorder::class)
class RecordingMediaRecorder : ShadowMediaRecorder() {
    /** Opens the output file, as the device does once the recorder is prepared. */
    @Implementation
    override fun prepare() {
        super.prepare()
        outputPath?.let { File(it).createNewFile() }
    }

    @Implementation
    override fun stop() {
        super.stop()
        last = this
        val from = source ?: error("no recording source named")
        from.copyTo(File(outputPath), overwrite = true)
    }

    /** The peak level the microphone reports since the last read. */
    @Implementation
    fun getMaxAmplitude(): Int = level

    companion object {
        /** The file whose bytes a stopped recording leaves behind. */
        @JvmStatic var source: File? = null
        @JvmStatic var level = 0
        /** The recorder stopped last, with the settings the app gave it. */
        @JvmStatic var last: RecordingMediaRecorder? = null
    }
}
