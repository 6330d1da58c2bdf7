/*
 * Implements oa.c_2 so camera-session steps can be passed as callbacks. Each instance holds the
 * plugin, two stored arguments and a kind. invoke casts the stored arguments and the incoming one
 * to the types the chosen CameraRecorderPlugin step expects, and returns that step's result.
 */
package ru.veldatia.tomochat;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.view.Surface;

import oa.c_2;

public final class CameraCaptureCallback implements c_2 {
    public final int kind;
    public final CameraRecorderPlugin plugin;
    public final Object firstArg;
    public final Object secondArg;

    @Override // oa.c_2
    public final Object invoke(Object argument) {
        // Kind 0 receives a Surface and builds the record session; kind 1 receives the configured
        // session for recording. Any other kind treats the arguments as device, surface and
        // session for a configured preview.
        switch (this.kind) {
            case 0:
                return CameraRecorderPlugin.createRecordSession(this.plugin, (CameraDevice) this.firstArg, (MediaRecorder) this.secondArg, (Surface) argument);
            case 1:
                return CameraRecorderPlugin.onRecordSessionConfigured(this.plugin, (Surface) this.firstArg, (MediaRecorder) this.secondArg, (CameraCaptureSession) argument);
            default:
                return CameraRecorderPlugin.onPreviewSessionConfigured(this.plugin, (CameraDevice) this.firstArg, (Surface) this.secondArg, (CameraCaptureSession) argument);
        }
    }

    /**
     * The kind must match the types of firstArg and secondArg, or the cast in invoke throws
     * ClassCastException.
     */
    public CameraCaptureCallback(CameraRecorderPlugin cameraRecorderPlugin, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.plugin = cameraRecorderPlugin;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }
}
