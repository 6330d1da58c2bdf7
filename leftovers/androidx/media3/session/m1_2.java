/*
 * Carries a media id, an int page and LibraryParams into either a controller-side task or a remote
 * controller task. The constructor takes page first, but every target receives mediaId, page and
 * params in that order.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class m1_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    // Selects which callback the task calls.
    public final int kind;
    public final String mediaId;
    public final int page;
    public final MediaLibraryService.LibraryParams params;
    public m1_2(int page, String mediaId, int kind, MediaLibraryService.LibraryParams params) {
        this.kind = kind;
        this.mediaId = mediaId;
        this.page = page;
        this.params = params;
    }
    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase controller) {
        // The controller is cast to MediaBrowserImplBase, so this path needs a browser controller.
        // Kind 0 calls n and any other value calls b.
        switch (this.kind) {
            case 0:
                MediaControllerStub.n(this.mediaId, this.page, this.params, (MediaBrowserImplBase) controller);
                return;
            default:
                MediaControllerStub.b(this.mediaId, this.page, this.params, (MediaBrowserImplBase) controller);
                return;
        }
    }
    /**
     * Ignores kind and passes the three values, the callback and the sequence number to
     * MediaLibrarySessionImpl.O. Any RemoteException it throws propagates to the caller.
     */
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb callback, int seq) throws RemoteException {
        MediaLibrarySessionImpl.O(this.mediaId, this.page, this.params, callback, seq);
    }
}
