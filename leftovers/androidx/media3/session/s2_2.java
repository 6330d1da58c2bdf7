/*
 * Defers a call that takes a MediaSessionService and a MediaSession to one of two static helpers
 * of MediaSessionService, chosen by s.
 */
package androidx.media3.session;

public final class s2_2 implements Runnable {
    // Selects which call run() makes.
    public final int s;
    public final MediaSessionService Q;
    public final MediaSession R;

    public s2_2(MediaSessionService mediaSessionService, MediaSession mediaSession, int kind) {
        this.s = kind;
        this.Q = mediaSessionService;
        this.R = mediaSession;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 calls e and all other values call d; either way both fields are passed unchanged.
        switch (this.s) {
            case 0:
                MediaSessionService.e(this.Q, this.R);
                return;
            default:
                MediaSessionService.d(this.Q, this.R);
                return;
        }
    }
}
