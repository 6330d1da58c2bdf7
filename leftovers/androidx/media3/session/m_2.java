/*
 * Executor that hands each submitted command to a static method of the object it wraps. Where and
 * when the command actually runs is decided by that method, not here.
 */
package androidx.media3.session;

import java.util.concurrent.Executor;

public final class m_2 implements Executor {
    // Selects which owner runs the command.
    public final int kind;
    public final Object target;
    public m_2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }
    @Override // java.util.concurrent.Executor
    public final void execute(Runnable command) {
        // Kind 0 expects a MediaControllerHolder, 1 a MediaLibrarySessionImpl, 2 a
        // MediaNotificationManager, and any other value a MediaSessionImpl. A target of another
        // type throws ClassCastException on the first execute.
        switch (this.kind) {
            case 0:
                MediaControllerHolder.h((MediaControllerHolder) this.target, command);
                return;
            case 1:
                MediaLibrarySessionImpl.X((MediaLibrarySessionImpl) this.target, command);
                return;
            case 2:
                MediaNotificationManager.c((MediaNotificationManager) this.target, command);
                return;
            default:
                MediaSessionImpl.M((MediaSessionImpl) this.target, command);
                return;
        }
    }
}
