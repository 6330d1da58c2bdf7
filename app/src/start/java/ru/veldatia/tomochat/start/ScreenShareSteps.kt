package ru.veldatia.tomochat.start

import android.app.Activity
import android.content.Intent
import org.robolectric.Shadows.shadowOf

/**
 * `result ok` / `result cancel`: answers the pending activity-for-result (the screen-capture consent)
 * as the user would: ok with RESULT_OK and the consent's data, cancel with RESULT_CANCELED and none.
 */
fun screenShareSteps(host: Host, word: String, rest: String): Boolean {
    if (word != "result") return false
    val request = shadowOf(host.activity).nextStartedActivityForResult
    if (request == null) {
        host.out("no activity-for-result request")
        return true
    }
    if (rest == "ok") {
        shadowOf(host.activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, Intent())
    } else {
        shadowOf(host.activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, null)
    }
    host.pump(50)
    return true
}
