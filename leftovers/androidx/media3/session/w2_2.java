/*
 * Maps a Bundle to a value for a fixed controller by dispatching to one of five static helpers of
 * MediaSessionStub.
 */
package androidx.media3.session;

import android.os.Bundle;

public final class w2_2 implements mapping.Mapper {
    // Selects which call apply() makes.
    public final int a;
    public final MediaSession.ControllerInfo b;

    public w2_2(MediaSession.ControllerInfo controllerInfo, int kind) {
        this.a = kind;
        this.b = controllerInfo;
    }

    @Override // mapping.Mapper
    public final Object apply(Object bundle) {
        // Kinds 0 to 3 each pick one helper; 4 and every other value pick a0. The input is cast to
        // Bundle, so an object of any other type throws ClassCastException.
        switch (this.a) {
            case 0:
                return MediaSessionStub.d(this.b, (Bundle) bundle);
            case 1:
                return MediaSessionStub.E(this.b, (Bundle) bundle);
            case 2:
                return MediaSessionStub.Z(this.b, (Bundle) bundle);
            case 3:
                return MediaSessionStub.i0(this.b, (Bundle) bundle);
            default:
                return MediaSessionStub.a0(this.b, (Bundle) bundle);
        }
    }
}
