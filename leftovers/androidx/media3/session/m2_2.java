/*
 * Runnable that holds a MediaSessionLegacyStub and a PlayerWrapper and, when run, passes both,
 * stub first, to a static MediaSessionLegacyStub method.
 */
package androidx.media3.session;

public final class m2_2 implements Runnable {
    // Selects which callback the task calls.
    public final int kind;
    public final MediaSessionLegacyStub stub;
    public final PlayerWrapper wrapper;
    public m2_2(MediaSessionLegacyStub mediaSessionLegacyStub, PlayerWrapper playerWrapper, int kind) {
        this.kind = kind;
        this.stub = mediaSessionLegacyStub;
        this.wrapper = playerWrapper;
    }
    @Override
    public final void run() {
        // Kind 0 calls w; every other value calls l.
        switch (this.kind) {
            case 0:
                MediaSessionLegacyStub.w(this.stub, this.wrapper);
                return;
            default:
                MediaSessionLegacyStub.l(this.stub, this.wrapper);
                return;
        }
    }
}
