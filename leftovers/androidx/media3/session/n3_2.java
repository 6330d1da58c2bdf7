/*
 * Transformer whose apply returns whatever one of three static methods returns for the wrapped
 * owner and the input. Kind 0 needs a SizeAvoidingBitmapLoader and a Bitmap, and kind 1 a
 * MediaSessionService and a RuntimeException. Any other kind needs a SizeLimitedBitmapLoader and a
 * Bitmap.
 */
package androidx.media3.session;

import android.graphics.Bitmap;

public final class n3_2 implements function.Transformer {
    // Selects which owner handles the input.
    public final int kind;
    public final Object owner;
    public n3_2(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    @Override // function.Transformer
    public final Object apply(Object input) {
        switch (this.kind) {
            case 0:
                return SizeAvoidingBitmapLoader.a((SizeAvoidingBitmapLoader) this.owner, (Bitmap) input);
            case 1:
                return MediaSessionService.f((MediaSessionService) this.owner, (RuntimeException) input);
            default:
                return SizeLimitedBitmapLoader.a((SizeLimitedBitmapLoader) this.owner, (Bitmap) input);
        }
    }
}
