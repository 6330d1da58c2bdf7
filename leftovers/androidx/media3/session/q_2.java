/*
 * Carries one float into three callback shapes: a PlayerWrapper consumer on MediaSessionStub, a
 * Player listener event on MediaControllerImplBase, and a remote controller task on
 * MediaSessionImpl.PlayerListener.j. The consumer and event switches test different kind values,
 * and the remote task ignores kind.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class q_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, Consumer {
    // Selects which callback the task calls.
    public final int kind;
    public final float volume;
    public q_2(float volume, int kind) {
        this.kind = kind;
        this.volume = volume;
    }
    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object wrapper) {
        // Only kind 3 calls N; 0 and all other values call y.
        switch (this.kind) {
            case 3:
                MediaSessionStub.N(this.volume, (PlayerWrapper) wrapper);
                return;
            default:
                MediaSessionStub.y(this.volume, (PlayerWrapper) wrapper);
                return;
        }
    }
    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Only kind 0 calls a; every other value, 3 included, calls E.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.a(this.volume, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.E(this.volume, (Player.Listener) listener);
                return;
        }
    }
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb callback, int seq) {
        MediaSessionImpl.PlayerListener.j(this.volume, callback, seq);
    }
}
