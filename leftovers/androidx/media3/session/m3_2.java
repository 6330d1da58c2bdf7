package androidx.media3.session;

import android.net.Uri;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The bitmap load waits until call runs, so an IOException surfaces from call and not at
 * construction.
 */
public final class m3_2 implements Callable {
    // Selects whether the data is loaded from a Uri or decoded from bytes.
    public final int kind;
    /**
     * A Uri for kind 0 and a byte array otherwise. A mismatch throws ClassCastException in call.
     */
    public final Object data;
    public m3_2(Object data, int kind) {
        this.kind = kind;
        this.data = data;
    }
    @Override
    public final Object call() throws IOException {
        switch (this.kind) {
            case 0:
                return SimpleBitmapLoader.a((Uri) this.data);
            default:
                return SimpleBitmapLoader.b((byte[]) this.data);
        }
    }
}
