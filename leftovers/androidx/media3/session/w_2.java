/*
 * Packs a controller and two ints into a remote session task, which the controller runs with the
 * session interface and a sequence number.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class w_2 implements MediaControllerImplBase.RemoteSessionTask {
    // Selects which call run() makes.
    public final int s;
    public final MediaControllerImplBase Q;
    public final int R;
    public final int S;

    public w_2(MediaControllerImplBase mediaControllerImplBase, int firstIndex, int secondIndex, int kind) {
        this.s = kind;
        this.Q = mediaControllerImplBase;
        this.R = firstIndex;
        this.S = secondIndex;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) throws RemoteException {
        // Kind 0 calls b0, kind 1 calls H0 and any other value calls M0. All three receive R
        // before S, then the session and seq, and any of them may throw RemoteException.
        switch (this.s) {
            case 0:
                MediaControllerImplBase.b0(this.Q, this.R, this.S, iMediaSession, seq);
                return;
            case 1:
                MediaControllerImplBase.H0(this.Q, this.R, this.S, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.M0(this.Q, this.R, this.S, iMediaSession, seq);
                return;
        }
    }
}
