/*
 * Holds two Objects and two booleans and serves three callback interfaces, each of which reads the
 * Objects as different types. The remote controller task treats them as a SessionPositionInfo and
 * a ControllerInfo. The session task treats them as a MediaSessionLegacyStub and a MediaItem, and
 * the consumer as a MediaControllerImplBase and a Bundle. An instance therefore works only through
 * the interface that matches what it was built with.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Consumer;

public final class n0_2 implements Consumer, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask {
    public final boolean flag;
    public final Object subject;
    public final Object controllerInfo;
    public final boolean otherFlag;
    /**
     * Typed constructor matching the remote controller task. Here otherFlag comes before
     * controllerInfo, the reverse of the untyped constructor below.
     */
    public n0_2(SessionPositionInfo positionInfo, boolean flag, boolean otherFlag, MediaSession.ControllerInfo controllerInfo) {
        this.subject = positionInfo;
        this.flag = flag;
        this.otherFlag = otherFlag;
        this.controllerInfo = controllerInfo;
    }
    /**
     * Untyped constructor for the other two interfaces. Each target receives flag before otherFlag
     * whichever constructor was used.
     */
    public n0_2(Object subject, boolean flag, Object controllerInfo, boolean otherFlag) {
        this.subject = subject;
        this.controllerInfo = controllerInfo;
        this.flag = flag;
        this.otherFlag = otherFlag;
    }
    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb callback, int seq) throws RemoteException {
        MediaSessionImpl.v((SessionPositionInfo) this.subject, this.flag, this.otherFlag, (MediaSession.ControllerInfo) this.controllerInfo, callback, seq);
    }
    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controller) {
        MediaSessionLegacyStub.c((MediaSessionLegacyStub) this.subject, (MediaItem) this.controllerInfo, this.flag, this.otherFlag, controller);
    }
    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listener) {
        MediaControllerImplBase.L((MediaControllerImplBase) this.subject, (Bundle) this.controllerInfo, this.flag, this.otherFlag, (MediaController.Listener) listener);
    }
}
