/*
 * Carries one boolean into three callback shapes and forwards it to a static method picked by
 * kind. The consumer path targets MediaSessionStub with a PlayerWrapper. The listener event always
 * calls MediaControllerImplBase.X whatever the kind, and the remote task targets
 * MediaSessionImpl.PlayerListener.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class r0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, Consumer {
    public final boolean flag;
    // Selects which callback the task calls.
    public final int kind;
    public r0_2(boolean flag, int kind) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object wrapper) {
        // Kind 4 calls o, 5 calls l0, and any other value calls n with the wrapper cast to
        // PlayerWrapper.
        switch (this.kind) {
            case 4:
                MediaSessionStub.o(this.flag, (PlayerWrapper) wrapper);
                return;
            case 5:
                MediaSessionStub.l0(this.flag, (PlayerWrapper) wrapper);
                return;
            default:
                MediaSessionStub.n(this.flag, (PlayerWrapper) wrapper);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        MediaControllerImplBase.X(this.flag, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb callback, int seq) {
        // Kind 1 calls q, 2 calls n, and any other value calls y. For example, a task built with
        // kind 4 for the consumer path calls y if run through this path.
        switch (this.kind) {
            case 1:
                MediaSessionImpl.PlayerListener.q(this.flag, callback, seq);
                break;
            case 2:
                MediaSessionImpl.PlayerListener.n(this.flag, callback, seq);
                break;
            default:
                MediaSessionImpl.PlayerListener.y(this.flag, callback, seq);
                break;
        }
    }
}
