/*
 * Binds a MediaSessionStub and two ints to three player callbacks: a controller player task, a
 * media item player task and a player Consumer. There is no selector. Each callback has one fixed
 * static helper of MediaSessionStub and passes it the stub, then Q, then R, then the callback's
 * own arguments.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

import java.util.List;

public final class t2_2 implements MediaSessionStub.ControllerPlayerTask, MediaSessionStub.MediaItemPlayerTask, Consumer {
    public final MediaSessionStub s;
    public final int Q;
    public final int R;

    public t2_2(MediaSessionStub mediaSessionStub, int index, int offset) {
        this.s = mediaSessionStub;
        this.Q = index;
        this.R = offset;
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        MediaSessionStub.r(this.s, this.Q, this.R, playerWrapper, controllerInfo);
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        MediaSessionStub.S(this.s, this.Q, this.R, playerWrapper, controllerInfo, list);
    }

    /**
     * The player argument is cast to PlayerWrapper, so an object of any other type throws
     * ClassCastException here.
     */
    @Override // androidx.media3.common.util.Consumer
    public void accept(Object player) {
        MediaSessionStub.B0(this.s, this.Q, this.R, (PlayerWrapper) player);
    }
}
