/*
 * Carries one PlaybackException into either a Player listener event or a remote controller task.
 * The event path picks one of four static methods on MediaControllerImplBase or
 * MediaControllerImplLegacy by kind. The remote task path always calls
 * MediaSessionImpl.PlayerListener.c and never reads kind.
 */
package androidx.media3.session;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class m0_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    // Selects which callback the task calls.
    public final int kind;
    public final PlaybackException error;
    public m0_2(int kind, PlaybackException playbackException) {
        this.kind = kind;
        this.error = playbackException;
    }
    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // Kinds 0 and 1 go to MediaControllerImplBase.t1 and m0. Kind 2 goes to
        // MediaControllerImplLegacy.i, and every other value goes to MediaControllerImplLegacy.b.
        // The listener must be a Player.Listener or the cast throws.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.t1(this.error, (Player.Listener) listener);
                return;
            case 1:
                MediaControllerImplBase.m0(this.error, (Player.Listener) listener);
                return;
            case 2:
                MediaControllerImplLegacy.i(this.error, (Player.Listener) listener);
                return;
            default:
                MediaControllerImplLegacy.b(this.error, (Player.Listener) listener);
                return;
        }
    }
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb callback, int seq) {
        MediaSessionImpl.PlayerListener.c(this.error, callback, seq);
    }
}
