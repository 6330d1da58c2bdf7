/*
 * Defers one CameraRecorderPlugin operation so that it can be run later as a Runnable. The
 * constructor stores the plugin, the PluginCall and a kind, and run() passes the plugin and the
 * call to the static CameraRecorderPlugin method that the kind selects.
 */
package ru.veldatia.tomochat;

import com.getcapacitor.PluginCall;

/**
 * Runs one CameraRecorderPlugin operation chosen by kind. Any kind outside 0–4 captures a photo,
 * so an unknown value still does work instead of failing.
 */
public final class CameraRecorderTask implements Runnable {
    public final int kind;
    public final CameraRecorderPlugin plugin;
    public final PluginCall call;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                CameraRecorderPlugin.runStopRecording(this.plugin, this.call);
                return;
            case 1:
                CameraRecorderPlugin.runResetZoom(this.plugin, this.call);
                return;
            case 2:
                CameraRecorderPlugin.runSetZoom(this.plugin, this.call);
                return;
            case 3:
                CameraRecorderPlugin.runStopPreview(this.plugin, this.call);
                return;
            case 4:
                CameraRecorderPlugin.runStartRecording(this.plugin, this.call);
                return;
            default:
                CameraRecorderPlugin.runCapturePhoto(this.plugin, this.call);
                return;
        }
    }

    /**
     * The call comes before kind in the argument list, and kind is stored as given with no range
     * check.
     */
    public CameraRecorderTask(CameraRecorderPlugin cameraRecorderPlugin, PluginCall pluginCall, int kind) {
        this.kind = kind;
        this.plugin = cameraRecorderPlugin;
        this.call = pluginCall;
    }
}
