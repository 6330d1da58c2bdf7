/*
 * Carries one Player.Commands to whichever side runs it: MediaControllerStub.g for a controller
 * task, or MediaSessionImpl.A with the callback and sequence number for a remote controller task.
 * Each interface has a single target, so no kind is kept.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;

public final class n1_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final Player.Commands commands;
    public n1_2(Player.Commands commands) {
        this.commands = commands;
    }
    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase controller) {
        MediaControllerStub.g(this.commands, controller);
    }
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb callback, int seq) throws RemoteException {
        MediaSessionImpl.A(this.commands, callback, seq);
    }
}
