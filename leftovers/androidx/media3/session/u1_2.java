/*
 * Defers a call to one of two static helpers of MediaLibrarySessionImpl with the session, a future
 * and the controller info.
 */
package androidx.media3.session;

public final class u1_2 implements Runnable {
    // Selects which call run() makes.
    public final int s;
    public final MediaLibrarySessionImpl Q;
    public final com.google.common.util.concurrent.ListenableFuture R;
    public final MediaSession.ControllerInfo S;

    public u1_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, com.google.common.util.concurrent.ListenableFuture future, MediaSession.ControllerInfo controllerInfo, int kind) {
        this.s = kind;
        this.Q = mediaLibrarySessionImpl;
        this.R = future;
        this.S = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 calls V and every other value calls P. The fields are final and passed unchanged,
        // so the same instance makes the same call each time it runs.
        switch (this.s) {
            case 0:
                MediaLibrarySessionImpl.V(this.Q, this.R, this.S);
                return;
            default:
                MediaLibrarySessionImpl.P(this.Q, this.R, this.S);
                return;
        }
    }
}
