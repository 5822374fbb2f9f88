package com.mivorio.dev455392.app959679;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio520233$19
    implements Runnable
{

    final Audio520233 this$0;

    Audio520233$19(Audio520233 audio520233)
    {
        this$0 = audio520233;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
