/*
 * Stand-in for the camera device's capture pipeline behind CameraCaptureSession: a Robolectric
 * shadow that keeps the repeating request the app last set, the one the camera would go on running
 * (its targets, crop region and controls).
 */
package ru.veldatia.tomochat.stubs

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl

@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class RecordingCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        repeating = request
        return super.setRepeatingRequest(request, listener, handler)
    }

    companion object {
        /** The repeating request the camera runs now. */
        @Volatile @JvmStatic var repeating: CaptureRequest? = null
    }
}
