/*
 * Turns a pair of flags and an int into a Consumer that a listener set can apply to each
 * MediaController.Listener. The Consumer forwards the listener, together with the stored
 * controller and values, to one of two static helpers of MediaControllerImplBase.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class s0_2 implements Consumer {
    // Selects which call accept() makes.
    public final int s;
    public final MediaControllerImplBase Q;
    public final boolean R;
    public final boolean S;
    public final int T;

    public s0_2(MediaControllerImplBase mediaControllerImplBase, boolean flag, boolean forced, int reason, int kind) {
        this.s = kind;
        this.Q = mediaControllerImplBase;
        this.R = flag;
        this.S = forced;
        this.T = reason;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object listener) {
        // Kind 0 calls h and any other kind calls G. The listener is cast, so accept() throws
        // ClassCastException for an object of another type.
        switch (this.s) {
            case 0:
                MediaControllerImplBase.h(this.Q, this.R, this.S, this.T, (MediaController.Listener) listener);
                return;
            default:
                MediaControllerImplBase.G(this.Q, this.R, this.S, this.T, (MediaController.Listener) listener);
                return;
        }
    }
}
