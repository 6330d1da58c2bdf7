package ru.veldatia.tomochat.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.veldatia.tomochat.stubs.PlayingAudioTrack
import ru.veldatia.tomochat.stubs.ProximitySensor
import ru.veldatia.tomochat.stubs.RecordingMediaRecorder
import java.io.File

/** The start: MainActivity under Robolectric, driven by the script named by -Dstart.script. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, RecordingMediaRecorder::class, ProximitySensor::class, PlayingAudioTrack::class])
class StartHost {
    @Test
    fun run() {
        val script = System.getProperty("start.script") ?: error("name a script: -Dstart.script=FILE")
        val host = Host().start()
        File(script).readLines().forEach(host::step)
        host.pump(100)
    }
}
