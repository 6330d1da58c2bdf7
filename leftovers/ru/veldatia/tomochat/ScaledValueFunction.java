package ru.veldatia.tomochat;

import oa.c_2;

public final class ScaledValueFunction implements c_2 {
    public final float scale;

    @Override // oa.c_2
    public final Object invoke(Object obj) {
        // Unboxing throws NullPointerException on null and ClassCastException on a non-Integer.
        int intValue = (Integer) obj;
        return CameraRecorderPlugin.scaleSizeToPx(this.scale, intValue);
    }

    public ScaledValueFunction(float f) {
        this.scale = f;
    }
}
