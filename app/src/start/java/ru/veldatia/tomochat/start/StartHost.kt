/*
 * Runs MainActivity under Robolectric with the recording and LiveKit shadows. LiveKit's package is
 * instrumented so its classes can be shadowed, and the qualifiers fix the screen at 411 by 891 dp
 * at 420 dpi. The one test reads a script file, hands each of its lines in order to a started
 * Host, then pumps once more.
 */
package ru.veldatia.tomochat.start

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.veldatia.tomochat.stubs.LiveKitFactory
import ru.veldatia.tomochat.stubs.LiveKitParticipant
import ru.veldatia.tomochat.stubs.LiveKitRoom
import ru.veldatia.tomochat.stubs.PlayingAudioTrack
import ru.veldatia.tomochat.stubs.ProximitySensor
import ru.veldatia.tomochat.stubs.RecordingMediaRecorder
import ru.veldatia.tomochat.stubs.RecordingCaptureSession
import java.io.File

/** The start: MainActivity under Robolectric, driven by the script named by -Dstart.script. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [
        RecordingWebView::class, RecordingMediaRecorder::class, RecordingCaptureSession::class,
        ProximitySensor::class, PlayingAudioTrack::class, LiveKitFactory::class, LiveKitRoom::class, LiveKitParticipant::class,
    ],
    instrumentedPackages = ["io.livekit.android"],
    qualifiers = "w411dp-h891dp-420dpi",
)
class StartHost {
    @Test
    fun run() {
        // Without the property the test fails here, before any host is started.
        val script = System.getProperty("start.script") ?: error("name a script: -Dstart.script=FILE")
        val host = Host().start()
        // Each line of the file goes through host.step in file order, so a later line sees the
        // effects of every earlier one.
        File(script).readLines().forEach(host::step)
        // A last pump gives work queued by the script's final line time to run before the test
        // ends.
        host.pump(100)
    }
}
