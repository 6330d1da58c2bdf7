/*
 * Serves as a Guava AsyncFunction that chains a step onto a LibraryResult future. It hands the
 * result and the stored legacy stub to one of two static helpers, and each helper returns the next
 * future.
 */
package androidx.media3.session;

public final class s1_2 implements com.google.common.util.concurrent.AsyncFunction {
    // Selects which call apply() makes.
    public final int s;
    public final MediaLibraryServiceLegacyStub Q;

    public s1_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, int kind) {
        this.s = kind;
        this.Q = mediaLibraryServiceLegacyStub;
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final com.google.common.util.concurrent.ListenableFuture apply(Object result) {
        // Kind 0 uses l and any other kind uses n; in both cases the input is cast to
        // LibraryResult.
        switch (this.s) {
            case 0:
                return MediaLibraryServiceLegacyStub.l(this.Q, (LibraryResult) result);
            default:
                return MediaLibraryServiceLegacyStub.n(this.Q, (LibraryResult) result);
        }
    }
}
