package ru.veldatia.tomochat.start

import android.util.Base64
import org.json.JSONObject
import ru.veldatia.tomochat.stubs.AudioOutputs
import ru.veldatia.tomochat.stubs.ProximitySensor
import ru.veldatia.tomochat.stubs.RecordingMediaRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

/**
 * The start lines of voice playback and audio routes:
 * `devices <route>...` sets the phone's outputs (speaker, earpiece, headset, bluetooth);
 * `proximity <cm>` sends a proximity reading (0 is near, 5 far);
 * `amplitude <peak>` sets the microphone's peak level (0 to 32767);
 * `wav <ms> <file> [Plugin.method {json}]` writes a tone of that length as a WAV file and, with a
 * call after it, makes that call with the file's bytes as "base64".
 */
fun voiceSteps(host: Host, word: String, rest: String): Boolean {
    when (word) {
        "devices" -> AudioOutputs.set(host.activity, rest.split(' ').filter { it.isNotEmpty() })
        "proximity" -> ProximitySensor.send(host.activity, rest.toFloat())
        "amplitude" -> RecordingMediaRecorder.level = rest.toInt()
        "wav" -> {
            val parts = rest.split(' ', limit = 4)
            val file = File(parts[1]).apply { writeBytes(toneWav(parts[0].toInt())) }
            if (parts.size > 2) {
                val options = JSONObject(parts.getOrElse(3) { "{}" })
                    .put("base64", Base64.encodeToString(file.readBytes(), Base64.NO_WRAP))
                if (host.call(parts[2].substringBefore('.'), parts[2].substringAfter('.'), options) == null) host.out("pending")
            }
        }
        else -> return false
    }
    host.pump(10)
    return true
}

/** A 440 Hz tone of [ms] as a WAV file: 8 kHz, 16-bit PCM, mono. */
fun toneWav(ms: Int): ByteArray {
    val samples = 8000 * ms / 1000
    val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
    data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(samples * 2)
    for (i in 0 until samples) data.putShort((8000 * sin(2 * Math.PI * 440 * i / 8000)).toInt().toShort())
    return data.array()
}
