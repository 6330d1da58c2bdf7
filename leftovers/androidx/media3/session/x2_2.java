/*
 * Binds a MediaSessionStub and one int to two player task shapes: one takes only the player and
 * the controller, and the other also takes an item list. Both methods read the same selector but
 * check different case values.
 */
package androidx.media3.session;

import java.util.List;

public final class x2_2 implements MediaSessionStub.ControllerPlayerTask, MediaSessionStub.MediaItemPlayerTask {
    // Selects which call each run() makes.
    public final int s;
    public final MediaSessionStub Q;
    public final int R;

    public x2_2(MediaSessionStub mediaSessionStub, int index, int kind) {
        this.s = kind;
        this.Q = mediaSessionStub;
        this.R = index;
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        // Kind 0 calls f; kinds 1, 2 and all other values call t0.
        switch (this.s) {
            case 0:
                MediaSessionStub.f(this.Q, this.R, playerWrapper, controllerInfo);
                return;
            default:
                MediaSessionStub.t0(this.Q, this.R, playerWrapper, controllerInfo);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        // Kinds 1 and 2 pick l and v0. Kind 0 and all other values fall to k, so this run() treats
        // 0 like any unlisted kind.
        switch (this.s) {
            case 1:
                MediaSessionStub.l(this.Q, this.R, playerWrapper, controllerInfo, list);
                return;
            case 2:
                MediaSessionStub.v0(this.Q, this.R, playerWrapper, controllerInfo, list);
                return;
            default:
                MediaSessionStub.k(this.Q, this.R, playerWrapper, controllerInfo, list);
                return;
        }
    }
}
