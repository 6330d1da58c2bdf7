/*
 * Holds up to three untyped values and a kind so that a result is computed only when a() is
 * called. Kind 0 hands a camera switch to CameraRecorderPlugin. Kind 1 runs a body while several
 * host and holder fields are temporarily replaced. Every other kind builds a combined list from a
 * reader's head items and a provider's tail items, keyed by the last head item.
 */
package ru.veldatia.tomochat;

import com.getcapacitor.PluginCall;

import java.util.List;

import oa.a_2;

import app.media.p1_2;
import app.media.q0_2;
import app.media.t1_2;

import app.operation.b_2;
import app.operation.i0_2;

public final class DeferredResultSupplier implements a_2 {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    @Override // oa.a_2
    public final Object a() {
        // The casts of first, second and third depend on kind. Kind 0 expects plugin, call and a
        // String.
        switch (this.kind) {
            case 0:
                return CameraRecorderPlugin.onSwitchCameraPreview((CameraRecorderPlugin) this.first, (PluginCall) this.second, (String) this.third);
            case 1:
                s1.o_2 host = (s1.o_2) this.first;
                t1.a_2 newValue = (t1.a_2) this.second;
                p1_2 newScope = (p1_2) this.third;
                // holder.b, host.F, host.n, host.u and holder.e are each saved before being
                // overwritten. The nested finally blocks restore them in reverse order, so these
                // fields get their earlier values back whichever way the body exits.
                b_2 holder = host.L;
                t1.a_2 previousValue = holder.b;
                try {
                    holder.b = newValue;
                    p1_2 previousScope = host.F;
                    int[] previousInts = host.n;
                    z0.u_2 previousState = host.u;
                    // For the duration, n and u are set to null rather than given new values.
                    host.n = null;
                    host.u = null;
                    try {
                        host.F = newScope;
                        boolean previousFlag = holder.e;
                        try {
                            holder.e = false;
                            throw null;
                        } finally {
                            holder.e = previousFlag;
                        }
                    } finally {
                        host.F = previousScope;
                        host.n = previousInts;
                        host.u = previousState;
                    }
                } finally {
                    holder.b = previousValue;
                }
            default:
                s1.a_2 anchor = (s1.a_2) this.first;
                t1_2 reader = (t1_2) this.second;
                i0_2 provider = (i0_2) this.third;
                // A null anchor skips this adjustment, and the head is then read from the reader's
                // current state.
                if (anchor != null) {
                    reader.a(reader.c(anchor) - reader.t);
                }
                // The key stays null when the selected head item is null, and provider.l then
                // receives null.
                Integer key = null;
                List head = k6.a_2.i(reader, null, reader.t, null);
                d2.b_2 last = (d2.b_2) ba.n_2.q0(head);
                if (last != null) {
                    key = last.a;
                }
                List tail = provider.l(key);
                // With a key, the first element of tail is replaced by a d2.b_2 holding null and
                // that key. For example, a last head item with key 5 and tail [A, B] gives head
                // followed by [(null, 5), B]. Without a key, tail is appended as returned.
                if (key != null && !tail.isEmpty()) {
                    d2.b_2 firstItem = (d2.b_2) ba.n_2.k0(tail);
                    List rest = ba.n_2.j0(1, tail);
                    tail = ba.n_2.r0(a0.e_2.L(new d2.b_2(null, key)), rest);
                }
                return ba.n_2.r0(head, tail);
        }
    }

    public DeferredResultSupplier(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Sets kind to 1 and stores host, value and scope, in that order, as first, second and third.
     */
    public DeferredResultSupplier(s1.o_2 host, t1.a_2 value, p1_2 scope, q0_2 unusedArg) {
        this.kind = 1;
        this.first = host;
        this.second = value;
        this.third = scope;
    }
}
