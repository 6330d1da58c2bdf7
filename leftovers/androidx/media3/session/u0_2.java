/*
 * Lets one class serve two unrelated callbacks: a Consumer for controller listeners and a remote
 * controller task for a library session. Each constructor fills Q, R and S with the types that one
 * of those callbacks casts them to. Here s is a plain int argument passed on to the helper, not a
 * selector.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.media3.common.util.Consumer;

public final class u0_2 implements Consumer, MediaSessionImpl.RemoteControllerTask {
    public final Object Q;
    public final Object R;
    public final Object S;
    public final int s;

    /**
     * Objects built here suit accept(), whose casts match this layout: Q holds the controller, R
     * the command and S the bundle.
     */
    public u0_2(int value, SessionCommand sessionCommand, Bundle bundle, MediaControllerImplBase mediaControllerImplBase) {
        this.Q = mediaControllerImplBase;
        this.R = sessionCommand;
        this.S = bundle;
        this.s = value;
    }

    /**
     * Objects built here suit run(); with a non-null session, calling accept() on them throws
     * ClassCastException at the cast to MediaControllerImplBase.
     */
    public u0_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, String request, int value, MediaLibraryService.LibraryParams libraryParams) {
        this.Q = mediaLibrarySessionImpl;
        this.R = request;
        this.s = value;
        this.S = libraryParams;
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object listener) {
        MediaControllerImplBase.b((MediaControllerImplBase) this.Q, (SessionCommand) this.R, (Bundle) this.S, this.s, (MediaController.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) throws RemoteException {
        MediaLibrarySessionImpl.Y((MediaLibrarySessionImpl) this.Q, (String) this.R, this.s, (MediaLibraryService.LibraryParams) this.S, controllerCb, seq);
    }
}
