/*
 * Carries an owner object and a float volume into either a remote session call or a legacy session
 * task. The session call casts owner to MediaControllerImplBase and picks B0, j0 or c0 by kind.
 * The session task ignores kind and casts owner to MediaSessionLegacyStub, so the owner's type
 * must match the interface the task is run through.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class p_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionLegacyStub.SessionTask {
    // Selects which callback the task calls.
    public final int kind;
    public final Object owner;
    public final float volume;

    public p_2(Object owner, float volume, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.volume = volume;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession session, int seq) throws RemoteException {
        // Kind 0 calls B0, 1 calls j0, and 2 or any other value calls c0. A RemoteException from
        // the target is not caught here.
        switch (this.kind) {
            case 0:
                MediaControllerImplBase.B0((MediaControllerImplBase) this.owner, this.volume, session, seq);
                return;
            case 1:
                MediaControllerImplBase.j0((MediaControllerImplBase) this.owner, this.volume, session, seq);
                return;
            default:
                MediaControllerImplBase.c0((MediaControllerImplBase) this.owner, this.volume, session, seq);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.B((MediaSessionLegacyStub) this.owner, this.volume, controller);
    }
}
