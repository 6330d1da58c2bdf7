/*
 * Runnable that holds only a MediaSessionLegacyStub and passes it to a static
 * MediaSessionLegacyStub method when run.
 */
package androidx.media3.session;

public final class n2_2 implements Runnable {
    // Selects which callback the task calls.
    public final int kind;
    public final MediaSessionLegacyStub stub;
    public n2_2(MediaSessionLegacyStub mediaSessionLegacyStub, int kind) {
        this.kind = kind;
        this.stub = mediaSessionLegacyStub;
    }
    @Override
    public final void run() {
        // Kind 0 calls e; every other value calls t.
        switch (this.kind) {
            case 0:
                MediaSessionLegacyStub.e(this.stub);
                return;
            default:
                MediaSessionLegacyStub.t(this.stub);
                return;
        }
    }
}
