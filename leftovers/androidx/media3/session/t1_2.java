/*
 * Defers a call to one of two static helpers of MediaLibrarySessionImpl, passing the session, a
 * future, the controller info and an int in that order.
 */
package androidx.media3.session;

public final class t1_2 implements Runnable {
    // Selects which call run() makes.
    public final int s;
    public final MediaLibrarySessionImpl Q;
    public final com.google.common.util.concurrent.ListenableFuture R;
    public final MediaSession.ControllerInfo S;
    public final int T;

    public t1_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, com.google.common.util.concurrent.ListenableFuture future, MediaSession.ControllerInfo controllerInfo, int position, int kind) {
        this.s = kind;
        this.Q = mediaLibrarySessionImpl;
        this.R = future;
        this.S = controllerInfo;
        this.T = position;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 calls T and any other kind calls Q. run() itself never reads the future; it only
        // passes it on to the helper.
        switch (this.s) {
            case 0:
                MediaLibrarySessionImpl.T(this.Q, this.R, this.S, this.T);
                return;
            default:
                MediaLibrarySessionImpl.Q(this.Q, this.R, this.S, this.T);
                return;
        }
    }
}
