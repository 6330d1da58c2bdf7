/*
 * Carries two ints into whichever of four callback shapes a caller needs: a listener-set event, a
 * controller task, a remote controller task or a player Consumer. Each callback forwards the two
 * ints, Q before R, together with its own argument to a static helper. Only accept() reads the
 * selector, while invoke() and both run() methods ignore it, so one instance can serve any of the
 * non-Consumer callbacks unchanged.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class s_2 implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, Consumer {
    // Selects which call accept() makes.
    public final int s;
    public final int Q;
    public final int R;

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        MediaControllerImplBase.f(this.Q, this.R, (Player.Listener) listener);
    }

    public s_2(int first, int second, int kind) {
        this.s = kind;
        this.Q = first;
        this.R = second;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.i(this.Q, this.R, mediaControllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) throws RemoteException {
        MediaSessionImpl.PlayerListener.x(this.Q, this.R, controllerCb, seq);
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object player) {
        // Kind 3 calls z; every other value, 0 included, calls G with the player cast to
        // PlayerWrapper.
        switch (this.s) {
            case 3:
                MediaSessionStub.z(this.Q, this.R, (PlayerWrapper) player);
                return;
            default:
                MediaSessionStub.G(this.Q, this.R, (PlayerWrapper) player);
                return;
        }
    }
}
