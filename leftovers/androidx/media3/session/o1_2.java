package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;

/**
 * Forwards session commands and player commands together. The field named commands holds the
 * session commands, and both run methods pass them first.
 */
public final class o1_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final SessionCommands commands;
    public final Player.Commands playerCommands;
    public o1_2(SessionCommands sessionCommands, Player.Commands playerCommands) {
        this.commands = sessionCommands;
        this.playerCommands = playerCommands;
    }
    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase controller) {
        MediaControllerStub.o(this.commands, this.playerCommands, controller);
    }
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb callback, int seq) throws RemoteException {
        MediaSessionImpl.L(this.commands, this.playerCommands, callback, seq);
    }
}
