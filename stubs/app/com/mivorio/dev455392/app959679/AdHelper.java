/*
 * STAND-IN for the ad network, which can't be had here: the app's ad calls reach this class, which
 * shows no ad. The ad's place in the layout is hidden so that the screen's content fills it.
 */
package com.mivorio.dev455392.app959679;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /** A screen came back into view; the stand-in has no ad state to renew. */
    public static void onActivityRestart() {
    }

    public static void showAd(Activity activity, LinearLayout adLayout, AdConfig.Placement placement) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }
}
