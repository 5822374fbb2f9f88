/*
 * Ends a failed track-info lookup by closing dialog 3 and showing a long toast; Audio520512$17
 * calls run() directly rather than posting it.
 */
package com.mivorio.dev455392.app959679;

final class Audio520512$19 implements Runnable {

    final Audio520512 activity;

    Audio520512$19(Audio520512 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        android.widget.Toast.makeText(activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
