/*
 * Implements seven callback interfaces in one class that holds no captured data, so a single int
 * chooses what each callback does and one instance can be shared. Player commands arrive through
 * accept() and the media item task, controller notifications arrive through invoke() and the
 * controller run(), and the notification provider calls getNotificationId(). The remote controller
 * run() and the start-position run() ignore the selector entirely.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

public final class u_2 implements ListenerSet.Event, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.MediaItemsWithStartPositionPlayerTask, Consumer, MediaSessionStub.MediaItemPlayerTask, DefaultMediaNotificationProvider.NotificationIdProvider {
    // Selects which action each callback performs.
    public final int s;

    @Override // androidx.media3.common.util.ListenerSet.Event
    public void invoke(Object listener) {
        // Kind 0 calls e0; every other value calls O, with the listener cast to Player.Listener.
        switch (this.s) {
            case 0:
                MediaControllerImplBase.e0((Player.Listener) listener);
                return;
            default:
                MediaControllerImplBase.O((Player.Listener) listener);
                return;
        }
    }

    public u_2(int kind) {
        this.s = kind;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public void run(MediaControllerImplBase mediaControllerImplBase) {
        // Kind 2 tells the controller directly that the first frame was rendered; other kinds go
        // to MediaControllerStub.l.
        switch (this.s) {
            case 2:
                mediaControllerImplBase.onRenderedFirstFrame();
                return;
            default:
                MediaControllerStub.l(mediaControllerImplBase);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public void run(MediaSession.ControllerCb controllerCb, int seq) throws RemoteException {
        // Ignores s: every instance sends the rendered-first-frame notice, tagged with seq, to the
        // controller callback.
        controllerCb.onRenderedFirstFrame(seq);
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemsWithStartPositionPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.MediaItemsWithStartPosition mediaItemsWithStartPosition) {
        // Ignores s, so every instance applies the given items and start position to the player in
        // the same way.
        MediaUtils.setMediaItemsWithStartIndexAndPosition(playerWrapper, mediaItemsWithStartPosition);
    }

    @Override // androidx.media3.common.util.Consumer
    public void accept(Object player) {
        // Each listed kind maps to one player command. Values without a case, such as 0 or 22,
        // fall to the default and clear the media items.
        switch (this.s) {
            case 6:
                ((PlayerWrapper) player).mute();
                return;
            case 7:
                ((PlayerWrapper) player).pause();
                return;
            case 8:
                ((PlayerWrapper) player).seekToNextMediaItem();
                return;
            case 9:
                // Kinds 9, 14 and 17 go through static helpers of MediaSessionStub instead of
                // calling a PlayerWrapper method directly.
                MediaSessionStub.W((PlayerWrapper) player);
                return;
            case 10:
                ((PlayerWrapper) player).seekBack();
                return;
            case 11:
                ((PlayerWrapper) player).seekToPrevious();
                return;
            case 12:
                ((PlayerWrapper) player).seekToPreviousMediaItem();
                return;
            case 13:
                ((PlayerWrapper) player).seekForward();
                return;
            case 14:
                MediaSessionStub.u((PlayerWrapper) player);
                return;
            case 15:
                ((PlayerWrapper) player).seekToNext();
                return;
            case 17:
                MediaSessionStub.c0((PlayerWrapper) player);
                return;
            case 19:
                ((PlayerWrapper) player).stop();
                return;
            case 20:
                ((PlayerWrapper) player).unmute();
                return;
            case 21:
                ((PlayerWrapper) player).prepare();
                return;
            default:
                ((PlayerWrapper) player).clearMediaItems();
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        // Kind 16 calls o0 and every other kind calls C; both receive the player, the controller
        // and the item list unchanged.
        switch (this.s) {
            case 16:
                MediaSessionStub.o0(playerWrapper, controllerInfo, list);
                return;
            default:
                MediaSessionStub.C(playerWrapper, controllerInfo, list);
                return;
        }
    }

    @Override // androidx.media3.session.DefaultMediaNotificationProvider.NotificationIdProvider
    public int getNotificationId(MediaSession mediaSession) {
        // Kind 23 uses the provider's own b and other kinds use the Builder's b. Which of the two
        // supplies the id depends only on s, not on the session.
        switch (this.s) {
            case 23:
                return DefaultMediaNotificationProvider.b(mediaSession);
            default:
                return DefaultMediaNotificationProvider.Builder.b(mediaSession);
        }
    }
}
