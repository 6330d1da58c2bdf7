/*
 * Turns a string key into a MediaSessionStub session task that a library session can run for a
 * controller and a sequence number.
 */
package androidx.media3.session;

public final class u2_2 implements MediaSessionStub.SessionTask {
    // Selects which call run() makes.
    public final int s;
    public final String Q;

    public u2_2(String key, int kind) {
        this.s = kind;
        this.Q = key;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        // Both branches cast the session to MediaLibrarySessionImpl, so running this task against
        // a plain MediaSessionImpl throws ClassCastException. Kind 0 calls i and the other kinds
        // call Y.
        switch (this.s) {
            case 0:
                return MediaSessionStub.i(this.Q, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, seq);
            default:
                return MediaSessionStub.Y(this.Q, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, seq);
        }
    }
}
