/*
 * Runnable that carries a MediaLibraryServiceLegacyStub, the caller's ControllerInfo, a
 * MediaBrowserServiceCompat.Result, a Bundle and a String. When run, it passes all five to one of
 * three static MediaLibraryServiceLegacyStub methods. No setter exists: which method runs is
 * decided once, by the constructor chosen.
 */
package androidx.media3.session;

import android.os.Bundle;

import androidx.media3.session.legacy.MediaBrowserServiceCompat;

public final class q1_2 implements Runnable {
    // Selects which callback the task calls; set by the constructor used.
    public final int kind;
    public final MediaLibraryServiceLegacyStub stub;
    public final MediaSession.ControllerInfo controllerInfo;
    public final MediaBrowserServiceCompat.Result result;
    public final Bundle bundle;
    public final String query;
    /**
     * The three constructors differ only in parameter order, and that order alone sets kind.
     * (ControllerInfo, Result, String, Bundle) gives 0, (ControllerInfo, Result, Bundle, String)
     * gives 2, and a String before the ControllerInfo gives 1.
     */
    public q1_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, MediaSession.ControllerInfo controllerInfo, MediaBrowserServiceCompat.Result result, String query, Bundle bundle) {
        this.kind = 0;
        this.stub = mediaLibraryServiceLegacyStub;
        this.controllerInfo = controllerInfo;
        this.result = result;
        this.query = query;
        this.bundle = bundle;
    }
    public q1_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, MediaSession.ControllerInfo controllerInfo, MediaBrowserServiceCompat.Result result, Bundle bundle, String query) {
        this.kind = 2;
        this.stub = mediaLibraryServiceLegacyStub;
        this.controllerInfo = controllerInfo;
        this.result = result;
        this.bundle = bundle;
        this.query = query;
    }
    public q1_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, String query, MediaSession.ControllerInfo controllerInfo, MediaBrowserServiceCompat.Result result, Bundle bundle) {
        this.kind = 1;
        this.stub = mediaLibraryServiceLegacyStub;
        this.query = query;
        this.controllerInfo = controllerInfo;
        this.result = result;
        this.bundle = bundle;
    }
    @Override
    public final void run() {
        // Whatever constructor was used, every target receives stub, controllerInfo, result,
        // bundle and query in that order. Kind 0 calls e, kind 1 calls m, and kind 2 calls g.
        switch (this.kind) {
            case 0:
                MediaLibraryServiceLegacyStub.e(this.stub, this.controllerInfo, this.result, this.bundle, this.query);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.m(this.stub, this.controllerInfo, this.result, this.bundle, this.query);
                return;
            default:
                MediaLibraryServiceLegacyStub.g(this.stub, this.controllerInfo, this.result, this.bundle, this.query);
                return;
        }
    }
}
