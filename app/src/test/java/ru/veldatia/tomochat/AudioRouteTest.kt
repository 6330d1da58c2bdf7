/*
 * Tests the AudioRoute plugin. The first test lists outputs set by the start's devices step and
 * switches among them with the plugin's calls, each of which answers with the route in use. The
 * second test puts typed devices straight onto AudioManager's shadow to check which types map to
 * which route.
 */
package ru.veldatia.tomochat

import android.media.AudioDeviceInfo
import android.media.AudioManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import ru.veldatia.tomochat.start.Host
import ru.veldatia.tomochat.start.RecordingWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class AudioRouteTest {
    /**
     * Set again before every test, so no audio state carries over.
     */
    private lateinit var host: Host

    @Before
    fun start() {
        host = Host {}.start()
    }

    /**
     * The !! fails the test when a call gets no answer.
     */
    private fun call(method: String, options: JSONObject = JSONObject()) = host.call("AudioRoute", method, options)!!

    private fun route(method: String, options: JSONObject = JSONObject()) = call(method, options).data.getString("route")

    @Test
    fun routesToTheDevicesItLists() {
        // The four outputs are listed with ids 1 to 4 in the order given here.
        host.step("devices speaker earpiece headset bluetooth")
        val devices = call("getDevices").data.getJSONArray("devices")
        assertEquals(listOf("1 speaker", "2 earpiece", "3 headset", "4 bluetooth"),
            (0 until devices.length()).map { devices.getJSONObject(it).let { d -> d.getString("id") + " " + d.getString("route") } })
        // With the speaker available, voice mode routes to it.
        assertEquals("speaker", route("setMode", JSONObject().put("voice", true)))
        // Turning the speaker off falls back to the earpiece.
        assertEquals("earpiece", route("setSpeaker", JSONObject().put("on", false)))
        assertEquals("headset", route("selectDevice", JSONObject().put("id", "3")))
        assertEquals("headset", route("getRoute"))
        // An id not in the list is rejected with this message, and a missing id with the next one.
        assertEquals("audio device unavailable", call("selectDevice", JSONObject().put("id", "9")).message)
        assertEquals("device id required", call("selectDevice").message)
    }

    @Test
    fun mapsDeviceTypesToFourRoutes() {
        // USB headset maps to headset and BLE headset to bluetooth. HDMI has no route, so it is
        // left out of the listing.
        val types = listOf(AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_HDMI)
        val devices = types.map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() }
        val audio = shadowOf(host.activity.getSystemService(AudioManager::class.java))
        audio.setAvailableCommunicationDevices(devices)
        val listed = call("getDevices").data.getJSONArray("devices")
        assertEquals(listOf("headset", "bluetooth"), (0 until listed.length()).map { listed.getJSONObject(it).getString("route") })
        // No communication device, or one of an unmapped type, reads as the speaker.
        assertEquals("speaker", route("getRoute"))
        // devices[2] is the HDMI device.
        host.activity.getSystemService(AudioManager::class.java).setCommunicationDevice(devices[2])
        assertEquals("speaker", route("getRoute"))
        // devices[1] is the BLE headset, which reads as bluetooth.
        host.activity.getSystemService(AudioManager::class.java).setCommunicationDevice(devices[1])
        assertEquals("bluetooth", route("getRoute"))
    }
}
