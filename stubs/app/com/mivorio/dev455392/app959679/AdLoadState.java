/*
 * STAND-IN for the ad network's load state (see AdHelper): no ad is ever loaded.
 */
package com.mivorio.dev455392.app959679;

import android.content.Context;

public final class AdLoadState {
    public static final int NOT_LOADED = 0;

    private AdLoadState() {
    }

    public static int get(Context context) {
        return NOT_LOADED;
    }
}
