/*
 * Defers a call to one of two static helpers of MediaSessionLegacyStub$3, passing two ints and a
 * PlayerWrapper.
 */
package androidx.media3.session;

public final class r2_2 implements Runnable {
    // Selects which call run() makes.
    public final int s;
    public final PlayerWrapper Q;
    public final int R;
    public final int S;

    /**
     * The parameter order differs from the field order: value lands in R and mode lands in S, and
     * run() passes R first and S second.
     */
    public r2_2(int value, int mode, int kind, PlayerWrapper playerWrapper) {
        this.s = kind;
        this.Q = playerWrapper;
        this.R = value;
        this.S = mode;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 picks b; every other value picks a.
        switch (this.s) {
            case 0:
                MediaSessionLegacyStub$3.b(this.R, this.S, this.Q);
                return;
            default:
                MediaSessionLegacyStub$3.a(this.R, this.S, this.Q);
                return;
        }
    }
}
