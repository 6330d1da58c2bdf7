/*
 * SessionTask that holds a MediaSessionLegacyStub and a long value. When run for a ControllerInfo,
 * it passes stub, value and that controller, in that order, to a static MediaSessionLegacyStub
 * method chosen by kind.
 */
package androidx.media3.session;

public final class l2_2 implements MediaSessionLegacyStub.SessionTask {
    // Selects which callback the task calls.
    public final int kind;
    public final MediaSessionLegacyStub stub;
    public final long value;
    public l2_2(MediaSessionLegacyStub mediaSessionLegacyStub, long value, int kind) {
        this.kind = kind;
        this.stub = mediaSessionLegacyStub;
        this.value = value;
    }
    @Override
    public final void run(MediaSession.ControllerInfo controller) {
        // Only kind 0 reaches b; every other value calls m.
        switch (this.kind) {
            case 0:
                MediaSessionLegacyStub.b(this.stub, this.value, controller);
                return;
            default:
                MediaSessionLegacyStub.m(this.stub, this.value, controller);
                return;
        }
    }
}
