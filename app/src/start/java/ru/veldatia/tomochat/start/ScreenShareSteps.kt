package ru.veldatia.tomochat.start

import android.app.Activity
import android.content.Intent
import org.robolectric.Shadows.shadowOf
import ru.veldatia.tomochat.stubs.LiveKitFactory

/**
 * `result ok` / `result cancel`: answers the pending activity-for-result (the screen-capture consent)
 * as the user would: ok with RESULT_OK and the consent's data, cancel with RESULT_CANCELED and none.
 * `sharing`: prints each LiveKit room the app made, in order (the stand-in's url, token and state).
 * `capture stopped`: ends the screen capture as the user does from the system's screen-capture UI.
 */
fun screenShareSteps(host: Host, word: String, rest: String): Boolean {
    when (word) {
        "result" -> result(host, rest)
        "sharing" -> LiveKitFactory.rooms(host.activity).forEach {
            host.out("room ${it.url} ${it.token} connected=${it.connected} sharing=${it.participant.sharing != null} released=${it.released}")
        }
        "capture" -> {
            val capture = LiveKitFactory.rooms(host.activity).mapNotNull { it.participant.sharing }.lastOrNull()
            if (capture == null) host.out("no screen capture") else capture.onStop?.invoke()
            host.pump(50)
        }
        else -> return false
    }
    return true
}

private fun result(host: Host, rest: String) {
    val request = shadowOf(host.activity).nextStartedActivityForResult
    if (request == null) {
        host.out("no activity-for-result request")
        return
    }
    if (rest == "ok") {
        shadowOf(host.activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent())
    } else {
        shadowOf(host.activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
    }
    host.pump(50)
}
