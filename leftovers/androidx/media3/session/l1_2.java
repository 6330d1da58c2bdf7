/*
 * Bundles an int index and one Object value into a task that a MediaControllerStub.ControllerTask,
 * a MediaSessionImpl.RemoteControllerTask or a Consumer can run. Kind picks the static target. The
 * value is cast to that target's parameter type only when the task runs, so a value of the wrong
 * type for its kind throws ClassCastException at that point, not at construction.
 */
package androidx.media3.session;

import android.app.PendingIntent;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Consumer;

import java.util.List;

public final class l1_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, Consumer {
    // Selects which callback the task calls.
    public final int kind;
    public final int index;
    public final Object value;
    /**
     * Fills the same three fields as the constructor below. Java tells the two apart by parameter
     * order alone: (int, Object, int) here, (Object, int, int) there.
     */
    public l1_2(int index, Object value, int kind) {
        this.kind = kind;
        this.index = index;
        this.value = value;
    }
    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase controller) {
        // Kinds 0, 1 and 2 call h, j and m. Kind 3 and any other value fall to p, with the value
        // cast to PendingIntent.
        switch (this.kind) {
            case 0:
                MediaControllerStub.h(this.index, (List) this.value, controller);
                return;
            case 1:
                MediaControllerStub.j(this.index, (payload.ControllerPayload) this.value, controller);
                return;
            case 2:
                MediaControllerStub.m(this.index, (SessionError) this.value, controller);
                return;
            default:
                MediaControllerStub.p(this.index, (PendingIntent) this.value, controller);
                return;
        }
    }
    public l1_2(Object value, int index, int kind) {
        this.kind = kind;
        this.value = value;
        this.index = index;
    }
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb callback, int seq) {
        // Kind 4 calls p and kind 5 calls i. Any other value calls l, with the value cast to
        // MediaItem.
        switch (this.kind) {
            case 4:
                MediaSessionImpl.PlayerListener.p(this.index, (PlayerWrapper) this.value, callback, seq);
                return;
            case 5:
                MediaSessionImpl.PlayerListener.i((Timeline) this.value, this.index, callback, seq);
                return;
            default:
                MediaSessionImpl.PlayerListener.l((MediaItem) this.value, this.index, callback, seq);
                return;
        }
    }
    /**
     * Ignores kind. The value must be a MediaSession.ControllerInfo, and the argument is cast to
     * its future type before it is passed last.
     */
    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object argument) {
        MediaSessionStub.h((MediaSession.ControllerInfo) this.value, this.index, (com.google.common.util.concurrent.i0_2) argument);
    }
}
