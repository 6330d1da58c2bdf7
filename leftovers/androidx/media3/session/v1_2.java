/*
 * Maps either a successful start-position result or a failure to a new value, using the stored
 * library parameters as extra input.
 */
package androidx.media3.session;

public final class v1_2 implements mapping.Mapper {
    // Selects which call apply() makes.
    public final int a;
    public final MediaLibraryService.LibraryParams b;

    public v1_2(int kind, MediaLibraryService.LibraryParams libraryParams) {
        this.a = kind;
        this.b = libraryParams;
    }

    @Override // mapping.Mapper
    public final Object apply(Object input) {
        // Kind 0 treats the input as MediaItemsWithStartPosition and passes it to S; any other
        // kind treats it as a Throwable and passes it to R.
        switch (this.a) {
            case 0:
                return MediaLibrarySessionImpl.S(this.b, (MediaSession.MediaItemsWithStartPosition) input);
            default:
                return MediaLibrarySessionImpl.R(this.b, (Throwable) input);
        }
    }
}
