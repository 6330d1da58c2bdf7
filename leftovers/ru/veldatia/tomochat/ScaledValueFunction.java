/*
 * Adapts CameraRecorderPlugin.scaleSizeToPx to oa.c_2; the boxed Integer argument is unboxed, so a
 * null throws, and is scaled by the stored factor.
 */
package ru.veldatia.tomochat;

import oa.c_2;

public final class ScaledValueFunction implements c_2 {
    public final float scale;

    @Override // oa.c_2
    public final Object invoke(Object value) {
        int size = (Integer) value;
        return CameraRecorderPlugin.scaleSizeToPx(this.scale, size);
    }

    public ScaledValueFunction(float scale) {
        this.scale = scale;
    }
}
