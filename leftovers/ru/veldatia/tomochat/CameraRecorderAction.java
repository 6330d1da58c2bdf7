/*
 * Wraps one of three CameraRecorderPlugin actions on a plugin instance as a Runnable, so it can be
 * posted to a thread or handler.
 */
package ru.veldatia.tomochat;

public final class CameraRecorderAction implements Runnable {
    public final int kind;
    public final CameraRecorderPlugin plugin;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                CameraRecorderPlugin.releaseViews(this.plugin);
                return;
            case 1:
                CameraRecorderPlugin.notifyPreviewStarted(this.plugin);
                return;
            // Every kind other than 0 and 1 runs the stale-file cleanup.
            default:
                CameraRecorderPlugin.runCleanupStaleFiles(this.plugin);
                return;
        }
    }

    public CameraRecorderAction(CameraRecorderPlugin cameraRecorderPlugin, int kind) {
        this.kind = kind;
        this.plugin = cameraRecorderPlugin;
    }
}
