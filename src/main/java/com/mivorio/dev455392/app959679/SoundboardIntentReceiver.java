/*
 * Broadcast receiver whose onReceive takes no action for any intent it receives.
 */
package com.mivorio.dev455392.app959679;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
