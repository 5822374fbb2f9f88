package com.mivorio.dev455392.app959679;

/**
 * The largest bitmap the hardware canvas can draw, as recorded by MaxTextureSizeLinearLayout on its
 * first accelerated draw; 0 until then.
 */
public final class BitmapLimits {
    public static volatile int maxWidth;
    public static volatile int maxHeight;

    private BitmapLimits() {
    }
}
