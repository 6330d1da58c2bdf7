/*
 * Pairs a MediaControllerImplBase with a kind code and implements four callback shapes on it: a
 * MediaController.Listener consumer, a Player listener event, a remote session call taking a
 * session and sequence number, and an iteration-finished event with a FlagSet. Every method
 * forwards base first to a static MediaControllerImplBase method. The three switching methods read
 * kind independently, each with its own default, while the iteration-finished method ignores kind.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class o_2 implements Consumer, ListenerSet.Event, MediaControllerImplBase.RemoteSessionTask, ListenerSet.IterationFinishedEvent {
    public final MediaControllerImplBase base;
    // Selects which callback the task calls.
    public final int kind;
    public o_2(MediaControllerImplBase base, int kind) {
        this.kind = kind;
        this.base = base;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listener) {
        // Case 2 shares its label group with default, so kind 2 and any value other than 0, 1 or 3
        // call q0. For example, kind 7 lands on q0.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.n(this.base, (MediaController.Listener) listener);
                return;
            case 1:
                MediaControllerImplBase.Z0(this.base, (MediaController.Listener) listener);
                return;
            case 2:
            default:
                MediaControllerImplBase.q0(this.base, (MediaController.Listener) listener);
                return;
            case 3:
                MediaControllerImplBase.F(this.base, (MediaController.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Only kind 2 reaches e. Kind 3 is grouped with default, so every other value, 0 included,
        // calls u0 with the listener cast to Player.Listener.
        switch (this.kind) {
            case 2:
                MediaControllerImplBase.e(this.base, (Player.Listener) listener);
                return;
            case 3:
            default:
                MediaControllerImplBase.u0(this.base, (Player.Listener) listener);
                return;
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession session, int seq) throws RemoteException {
        // Kinds 5 to 19 each map to one method, with 17 grouped under default, so kinds below 5 or
        // above 19 call x. The break statements leave the switch just as return would, since
        // nothing follows it.
        switch (this.kind) {
            case 5:
                MediaControllerImplBase.y1(this.base, session, seq);
                break;
            case 6:
                MediaControllerImplBase.V0(this.base, session, seq);
                break;
            case 7:
                MediaControllerImplBase.d(this.base, session, seq);
                break;
            case 8:
                MediaControllerImplBase.a1(this.base, session, seq);
                break;
            case 9:
                MediaControllerImplBase.N(this.base, session, seq);
                break;
            case 10:
                MediaControllerImplBase.D(this.base, session, seq);
                break;
            case 11:
                MediaControllerImplBase.N0(this.base, session, seq);
                break;
            case 12:
                MediaControllerImplBase.J(this.base, session, seq);
                break;
            case 13:
                MediaControllerImplBase.y(this.base, session, seq);
                break;
            case 14:
                MediaControllerImplBase.s(this.base, session, seq);
                break;
            case 15:
                MediaControllerImplBase.x1(this.base, session, seq);
                break;
            case 16:
                MediaControllerImplBase.t0(this.base, session, seq);
                break;
            case 17:
            default:
                MediaControllerImplBase.x(this.base, session, seq);
                break;
            case 18:
                MediaControllerImplBase.H(this.base, session, seq);
                break;
            case 19:
                MediaControllerImplBase.i1(this.base, session, seq);
                break;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public final void invoke(Object listener, FlagSet flags) {
        // Runs for every kind, passing base, the listener cast to Player.Listener, and the FlagSet
        // handed in by ListenerSet.
        MediaControllerImplBase.J0(this.base, (Player.Listener) listener, flags);
    }
}
