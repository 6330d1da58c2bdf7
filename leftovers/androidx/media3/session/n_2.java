/*
 * Carries a MediaControllerImplBase and an int index into either a Player listener event or a
 * remote session call. Both are forwarded, base first, to a static MediaControllerImplBase method
 * picked by kind. The two switches list disjoint labels: 3, 4, 6, 7 and 9 for listener events, and
 * 0, 1, 2, 5 and 8 for session calls. Each switch ends in its own default.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class n_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final MediaControllerImplBase base;
    public final int index;
    // Selects which callback the task calls.
    public final int kind;
    public n_2(int index, int kind, MediaControllerImplBase mediaControllerImplBase) {
        this.kind = kind;
        this.base = mediaControllerImplBase;
        this.index = index;
    }
    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Any unlisted kind reaches k1, including 0 to 2, 5, 8 and values above 9. For example,
        // kind 4 calls F0 with base, index and the listener cast to Player.Listener.
        switch (this.kind) {
            case 3:
                MediaControllerImplBase.w1(this.base, this.index, (Player.Listener) listener);
                return;
            case 4:
                MediaControllerImplBase.F0(this.base, this.index, (Player.Listener) listener);
                return;
            case 6:
                MediaControllerImplBase.I0(this.base, this.index, (Player.Listener) listener);
                return;
            case 7:
                MediaControllerImplBase.S(this.base, this.index, (Player.Listener) listener);
                return;
            case 9:
                MediaControllerImplBase.q(this.base, this.index, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.k1(this.base, this.index, (Player.Listener) listener);
                return;
        }
    }
    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession session, int seq) throws RemoteException {
        // Unlisted kinds go to C, so kind 4 reaches C on this path. Session and seq are passed
        // through unchanged after base and index, and any RemoteException propagates.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.i(this.base, this.index, session, seq);
                return;
            case 1:
                MediaControllerImplBase.W0(this.base, this.index, session, seq);
                return;
            case 2:
                MediaControllerImplBase.u1(this.base, this.index, session, seq);
                return;
            case 5:
                MediaControllerImplBase.R0(this.base, this.index, session, seq);
                return;
            case 8:
                MediaControllerImplBase.j1(this.base, this.index, session, seq);
                return;
            default:
                MediaControllerImplBase.C(this.base, this.index, session, seq);
                return;
        }
    }
}
