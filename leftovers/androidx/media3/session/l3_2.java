/*
 * Supplier that holds a Context, a session id String, a MediaSessionCompat.Token and a
 * MediaControllerCompat, and produces its value by passing all four to SessionToken.b.
 */
package androidx.media3.session;

import android.content.Context;

import androidx.media3.session.legacy.MediaControllerCompat;
import androidx.media3.session.legacy.MediaSessionCompat;

public final class l3_2 implements function.ValueSupplier {
    public final Context context;
    public final MediaControllerCompat controller;
    public final String sessionId;
    public final MediaSessionCompat.Token token;

    public l3_2(Context context, String sessionId, MediaSessionCompat.Token token, MediaControllerCompat mediaControllerCompat) {
        this.context = context;
        this.sessionId = sessionId;
        this.token = token;
        this.controller = mediaControllerCompat;
    }

    /**
     * Nothing is stored between calls, so each get runs SessionToken.b again with the same four
     * arguments and returns its result as an Object.
     */
    @Override // function.ValueSupplier
    public final Object get() {
        return SessionToken.b(this.context, this.sessionId, this.token, this.controller);
    }
}
