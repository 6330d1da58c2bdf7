/*
 * Bundles two references and an int into six callback shapes used across controller, session,
 * legacy stub and notification code. There is no selector. Every method reads s as an int argument
 * and casts Q and R to the types it needs. An instance therefore works only for the callback whose
 * types its constructor arguments match, and with non-null fields any other callback throws
 * ClassCastException.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.session.legacy.MediaDescriptionCompat;

import java.util.List;

public final class v0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaControllerStub.ControllerTask, MediaNotification.Provider.Callback, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask, Consumer {
    public final int s;
    public final Object Q;
    public final Object R;

    /**
     * Puts the command in Q and the bundle in R, which is the layout the controller run() casts
     * to.
     */
    public v0_2(int value, SessionCommand sessionCommand, Bundle bundle) {
        this.s = value;
        this.Q = sessionCommand;
        this.R = bundle;
    }

    /**
     * Gives the same field layout as the constructor below; the two differ only in parameter
     * order, and both serve the callbacks that store general objects in Q and R.
     */
    public v0_2(Object target, int value, Object payload) {
        this.Q = target;
        this.s = value;
        this.R = payload;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public void run(IMediaSession iMediaSession, int seq) throws RemoteException {
        // Expects Q to be the controller and R to be a List; s is passed as an int between them.
        MediaControllerImplBase.w((MediaControllerImplBase) this.Q, this.s, (List) this.R, iMediaSession, seq);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.f(this.s, (SessionCommand) this.Q, (Bundle) this.R, mediaControllerImplBase);
    }

    public v0_2(Object target, Object payload, int value) {
        this.Q = target;
        this.R = payload;
        this.s = value;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) {
        // Expects both Q and R to be position infos, with Q passed before R.
        MediaSessionImpl.PlayerListener.m((Player.PositionInfo) this.Q, (Player.PositionInfo) this.R, this.s, controllerCb, seq);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.r((MediaSessionLegacyStub) this.Q, (MediaDescriptionCompat) this.R, this.s, controllerInfo);
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object future) {
        MediaSessionStub.K((MediaSessionImpl) this.Q, (MediaSession.ControllerInfo) this.R, this.s, (com.google.common.util.concurrent.ListenableFuture) future);
    }

    @Override // androidx.media3.session.MediaNotification.Provider.Callback
    public void onNotificationChanged(MediaNotification mediaNotification) {
        // Expects Q to be the notification manager and R to be the session; the new notification
        // is passed last.
        MediaNotificationManager.d((MediaNotificationManager) this.Q, this.s, (MediaSession) this.R, mediaNotification);
    }
}
