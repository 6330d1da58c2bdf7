/*
 * Holds a media id, two ints and library parameters as a session task. A library session runs the
 * task for a controller and a sequence number, and the task returns whatever the chosen helper
 * returns.
 */
package androidx.media3.session;

public final class v2_2 implements MediaSessionStub.SessionTask {
    // Selects which call run() makes.
    public final int s;
    public final String Q;
    public final int R;
    public final int S;
    public final MediaLibraryService.LibraryParams T;

    public v2_2(String mediaId, int page, int pageSize, MediaLibraryService.LibraryParams libraryParams, int kind) {
        this.s = kind;
        this.Q = mediaId;
        this.R = page;
        this.S = pageSize;
        this.T = libraryParams;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        // Kind 0 calls D0 and any other kind calls j0. Both receive the stored values in
        // constructor order, then the session cast to MediaLibrarySessionImpl, so a plain session
        // throws ClassCastException.
        switch (this.s) {
            case 0:
                return MediaSessionStub.D0(this.Q, this.R, this.S, this.T, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, seq);
            default:
                return MediaSessionStub.j0(this.Q, this.R, this.S, this.T, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, seq);
        }
    }
}
