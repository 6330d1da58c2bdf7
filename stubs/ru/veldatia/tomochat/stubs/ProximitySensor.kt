/*
 * Stand-in for the phone's proximity sensor: Robolectric's SensorManager shadow with a proximity
 * sensor of 5 cm range, as most phones have, whose readings (in cm) the run sends to the listeners
 * registered for it.
 */
package ru.veldatia.tomochat.stubs

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

@Implements(SensorManager::class)
class ProximitySensor : ShadowSensorManager() {
    @Implementation
    override fun getDefaultSensor(type: Int): Sensor? {
        if (type == Sensor.TYPE_PROXIMITY && getSensorList(type).isEmpty()) {
            addSensor(ShadowSensor.newInstance(type).also { shadowOf(it).setMaximumRange(5f) })
        }
        return super.getDefaultSensor(type)
    }

    companion object {
        /** Sends a reading of [cm] to the proximity sensor's listeners. */
        fun send(context: Context, cm: Float) {
            val manager = context.getSystemService(SensorManager::class.java)
            val sensor = manager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
            Shadow.extract<ProximitySensor>(manager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(cm))
                    .setTimestamp(System.nanoTime()).build(),
                sensor,
            )
        }
    }
}
