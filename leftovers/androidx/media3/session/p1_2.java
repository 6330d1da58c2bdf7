/*
 * Runnable that pairs a com.google.common.util.concurrent.i0_2 future with a
 * MediaBrowserServiceCompat.Result and, when run, passes both to a static
 * MediaLibraryServiceLegacyStub method chosen by kind.
 */
package androidx.media3.session;

import androidx.media3.session.legacy.MediaBrowserServiceCompat;

public final class p1_2 implements Runnable {
    // Selects which callback the task calls.
    public final int kind;
    public final com.google.common.util.concurrent.i0_2 future;
    public final MediaBrowserServiceCompat.Result result;
    public p1_2(com.google.common.util.concurrent.i0_2 future, MediaBrowserServiceCompat.Result result, int kind) {
        this.kind = kind;
        this.future = future;
        this.result = result;
    }
    @Override
    public final void run() {
        // Kind 0 calls d, 1 calls i, and any other value calls p. The future is always passed
        // before the result.
        switch (this.kind) {
            case 0:
                MediaLibraryServiceLegacyStub.d(this.future, this.result);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.i(this.future, this.result);
                return;
            default:
                MediaLibraryServiceLegacyStub.p(this.future, this.result);
                return;
        }
    }
}
