/*
 * Pairs a controller with a boolean and serves either as a remote session task or as a
 * listener-set event. The two methods read the same selector but check different values, so a
 * single kind leads to different helpers depending on which method runs.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class v_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    // Selects which call run() and invoke() make.
    public final int s;
    public final MediaControllerImplBase Q;
    public final boolean R;

    public v_2(MediaControllerImplBase mediaControllerImplBase, boolean flag, int kind) {
        this.s = kind;
        this.Q = mediaControllerImplBase;
        this.R = flag;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iMediaSession, int seq) throws RemoteException {
        // Kinds 0 and 2 have their own branches; kind 1 and all other values reach s1.
        switch (this.s) {
            case 0:
                MediaControllerImplBase.l(this.Q, this.R, iMediaSession, seq);
                return;
            case 2:
                MediaControllerImplBase.P0(this.Q, this.R, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.s1(this.Q, this.R, iMediaSession, seq);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // Only kind 1 calls v0; kinds 0, 2 and all other values call g1.
        switch (this.s) {
            case 1:
                MediaControllerImplBase.v0(this.Q, this.R, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.g1(this.Q, this.R, (Player.Listener) listener);
                return;
        }
    }
}
