/*
 * Implements oa.c_2 as one of five callbacks, chosen by kind and fed the two stored objects plus
 * the invoke argument. Kinds 0 and 1 forward to CameraRecorderPlugin steps that build a preview
 * session and handle a configured switch session, returning their results. Kinds 2 to 4 perform
 * side effects and return aa.p_2.a.
 */
package ru.veldatia.tomochat;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.view.Surface;

import app.filesystem.flow.t0_2;

import java.util.concurrent.CancellationException;

import oa.c_2;

import app.media.j1_2;
import app.media.m1_2;

import z0.d0_2;

public final class AsyncCompletionHandler implements c_2 {
    public final int kind;
    public final Object first;
    public final Object second;

    @Override // oa.c_2
    public final Object invoke(Object argument) {
        switch (this.kind) {
            case 0:
                return CameraRecorderPlugin.createPreviewSession((CameraRecorderPlugin) this.first, (CameraDevice) this.second, (Surface) argument);
            case 1:
                return CameraRecorderPlugin.onSwitchSessionConfigured((CameraRecorderPlugin) this.first, (Surface) this.second, (CameraCaptureSession) argument);
            case 2:
                // Kind 2: the argument is passed to first's v, then to second's a only when second
                // is non-null.
                s1.u_2 consumer = (s1.u_2) this.first;
                d0_2 callback = (d0_2) this.second;
                consumer.v(argument);
                if (callback != null) {
                    callback.a(argument);
                }
                return aa.p_2.a;
            case 3:
                m1_2 owner = (m1_2) this.first;
                Throwable cause = (Throwable) this.second;
                Throwable other = (Throwable) argument;
                // Kind 3: the following steps run while holding owner.b. Cause is non-null only if
                // second was non-null. If the argument is also non-null and not a
                // CancellationException, both go to h0.d_2.b. A CancellationException argument is
                // ignored.
                synchronized (owner.b) {
                    if (cause != null) {
                        if (other != null) {
                            if (other instanceof CancellationException) {
                                other = null;
                            }
                            if (other != null) {
                                h0.d_2.b(cause, other);
                            }
                        }
                    } else {
                        cause = null;
                    }
                    // The resulting cause, or null, is stored in owner.d before owner.t is set to
                    // j1_2.ShutDown.
                    owner.d = cause;
                    t0_2 state = owner.t;
                    state.g(null, j1_2.ShutDown);
                }
                return aa.p_2.a;
            default:
                za.c_2 handlerContext = (za.c_2) this.first;
                z6.e_2 task = (z6.e_2) this.second;
                Throwable throwable = (Throwable) argument;
                // Default kind: the stored z6.e_2 is removed from handlerContext.R's pending
                // callbacks; the argument is not used.
                handlerContext.R.removeCallbacks(task);
                return aa.p_2.a;
        }
    }

    public AsyncCompletionHandler(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }
}
