/*
 * Packs three references and a selector into a Runnable, so that a deferred call can later be made
 * to one of six static helpers in the session classes. The constructor stores the arguments
 * untyped, and run() casts them back according to s. A caller must therefore pass objects whose
 * types match the branch its selector picks, or run() throws ClassCastException at the cast.
 */
package androidx.media3.session;

import android.view.KeyEvent;

import androidx.media3.common.MediaItem;

import com.google.common.util.concurrent.o0_2;

public final class r1_2 implements Runnable {
    // Selects which call run() makes.
    public final int s;
    /**
     * Q, R and S hold, in that order, the first, second and third arguments of the chosen helper;
     * their real types depend on s.
     */
    public final Object Q;
    public final Object R;
    public final Object S;

    public r1_2(Object target, Object other, Object argument, int kind) {
        this.s = kind;
        this.Q = target;
        this.R = other;
        this.S = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kinds 0 through 4 each have a branch; any other value, negative ones included, reaches
        // MediaSessionStub.m.
        switch (this.s) {
            case 0:
                MediaLibraryServiceLegacyStub.c((MediaLibraryServiceLegacyStub) this.Q, (MediaSession.ControllerInfo) this.R, (String) this.S);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.o((com.google.common.util.concurrent.ListenableFuture) this.Q, (o0_2) this.R, (MediaItem) this.S);
                return;
            case 2:
                MediaLibrarySessionImpl.U((MediaLibrarySessionImpl) this.Q, (MediaSession.ControllerInfo) this.R, (String) this.S);
                return;
            case 3:
                MediaSessionImpl.E((MediaSessionImpl) this.Q, (MediaSession.ControllerInfo) this.R, (Runnable) this.S);
                return;
            case 4:
                MediaSessionImpl.MediaPlayPauseKeyHandler.a((MediaSessionImpl.MediaPlayPauseKeyHandler) this.Q, (MediaSession.ControllerInfo) this.R, (KeyEvent) this.S);
                return;
            default:
                MediaSessionStub.m((MediaSessionImpl) this.Q, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.R, (MediaSession.MediaItemsWithStartPosition) this.S);
                return;
        }
    }
}
