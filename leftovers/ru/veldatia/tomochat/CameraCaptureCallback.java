package ru.veldatia.tomochat;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.media.MediaRecorder;
import android.view.Surface;

import oa.c_2;

/**
 * The runtime types depend on kind. Kind 0 expects a device and recorder and receives a Surface.
 * Kind 1 expects a surface and recorder, and the default kind expects a device and surface; both
 * receive a CameraCaptureSession. A mismatch throws ClassCastException.
 */
public final class CameraCaptureCallback implements c_2 {
    public final int kind;
    public final CameraRecorderPlugin plugin;
    public final Object firstArg;
    public final Object secondArg;

    @Override // oa.c_2
    public final Object invoke(Object argument) {
        switch (this.kind) {
            case 0:
                CameraDevice cameraDevice = (CameraDevice) this.firstArg;
                MediaRecorder mediaRecorder = (MediaRecorder) this.secondArg;
                return CameraRecorderPlugin.createRecordSession(this.plugin, cameraDevice, mediaRecorder, (Surface) argument);
            case 1:
                Surface surface = (Surface) this.firstArg;
                MediaRecorder mediaRecorder2 = (MediaRecorder) this.secondArg;
                return CameraRecorderPlugin.onRecordSessionConfigured(this.plugin, surface, mediaRecorder2, (CameraCaptureSession) argument);
            default:
                CameraDevice cameraDevice2 = (CameraDevice) this.firstArg;
                Surface surface2 = (Surface) this.secondArg;
                return CameraRecorderPlugin.onPreviewSessionConfigured(this.plugin, cameraDevice2, surface2, (CameraCaptureSession) argument);
        }
    }

    public CameraCaptureCallback(CameraRecorderPlugin cameraRecorderPlugin, Object firstArg, Object secondArg, int kind) {
        this.kind = kind;
        this.plugin = cameraRecorderPlugin;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
    }
}
