/*
 * SessionTask that holds a MediaSessionLegacyStub and an int value. When run, it forwards them
 * with the running ControllerInfo to a static MediaSessionLegacyStub method picked by kind.
 */
package androidx.media3.session;

public final class o2_2 implements MediaSessionLegacyStub.SessionTask {
    // Selects which callback the task calls.
    public final int kind;
    public final MediaSessionLegacyStub stub;
    public final int value;
    public o2_2(MediaSessionLegacyStub mediaSessionLegacyStub, int value, int kind) {
        this.kind = kind;
        this.stub = mediaSessionLegacyStub;
        this.value = value;
    }
    @Override
    public final void run(MediaSession.ControllerInfo controller) {
        // Kind 0 calls y and any other value calls C. Both take the controller before the int, the
        // reverse of the argument order l2_2 uses for its long.
        switch (this.kind) {
            case 0:
                MediaSessionLegacyStub.y(this.stub, controller, this.value);
                return;
            default:
                MediaSessionLegacyStub.C(this.stub, controller, this.value);
                return;
        }
    }
}
