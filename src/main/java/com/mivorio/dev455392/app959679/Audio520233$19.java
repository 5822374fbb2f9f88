/*
 * Closes the progress dialog and shows a long toast saying that track info could not be obtained;
 * Audio520233$17 runs it on error.
 */
package com.mivorio.dev455392.app959679;

import android.widget.Toast;

final class Audio520233$19
    implements Runnable
{

    final Audio520233 activity;

    Audio520233$19(Audio520233 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio520233.DIALOG_GETTING_STREAM_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
