/*
 * Runnable that holds a MediaControllerHolder and a MediaController and, when run, passes both,
 * holder first, to one of two static methods.
 */
package androidx.media3.session;

public final class l_2 implements Runnable {
    // Selects which callback the task calls.
    public final int kind;
    public final MediaControllerHolder holder;
    public final MediaController controller;
    public l_2(MediaControllerHolder mediaControllerHolder, MediaController mediaController, int kind) {
        this.kind = kind;
        this.holder = mediaControllerHolder;
        this.controller = mediaController;
    }
    @Override
    public final void run() {
        // Kind 0 calls MediaController.Builder.a; any other value calls MediaControllerHolder.i.
        switch (this.kind) {
            case 0:
                MediaController.Builder.a(this.holder, this.controller);
                return;
            default:
                MediaControllerHolder.i(this.holder, this.controller);
                return;
        }
    }
}
