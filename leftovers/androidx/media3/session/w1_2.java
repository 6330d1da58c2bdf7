/*
 * Defers one of three calls, each taking three references and an int. The first constructor takes
 * the selector from its caller. The second fixes the selector to 2, for running a MediaSessionStub
 * session task against a session and a controller.
 */
package androidx.media3.session;

import java.util.List;

public final class w1_2 implements Runnable {
    // Selects which call run() makes.
    public final int s;
    public final Object R;
    public final Object S;
    public final Object T;
    public final int Q;

    /**
     * Every helper receives Q as its int argument, so position here and seq in the other
     * constructor land in the same field.
     */
    public w1_2(int position, int kind, Object first, Object second, Object third) {
        this.s = kind;
        this.R = first;
        this.Q = position;
        this.S = second;
        this.T = third;
    }

    public w1_2(MediaSessionStub.SessionTask task, MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        this.s = 2;
        this.R = task;
        this.S = mediaSessionImpl;
        this.T = controllerInfo;
        this.Q = seq;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Value 2 has no case of its own and reaches the default, which runs the stored session
        // task through y0.
        switch (this.s) {
            case 0:
                MediaNotificationManager.a((MediaNotificationManager) this.R, this.Q, (MediaSession) this.S, (MediaNotification) this.T);
                return;
            case 1:
                MediaSessionLegacyStub$2.a((MediaSessionLegacyStub$2) this.R, this.Q, (List) this.S, (MediaSession.ControllerInfo) this.T);
                return;
            default:
                MediaSessionStub.y0((MediaSessionStub.SessionTask) this.R, (MediaSessionImpl) this.S, (MediaSession.ControllerInfo) this.T, this.Q);
                return;
        }
    }
}
