package com.mivorio.dev455392.app959679;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Intents for the links a web page hands to the app's own screens or to other apps. */
public final class IntentHelper {
    private IntentHelper() {
    }

    /** An intent for a link of the given scheme: messaging links are sent to, any other is viewed. */
    public static Intent createIntent(Uri uri, String scheme) {
        boolean message = "sms".equals(scheme) || "smsto".equals(scheme);
        return new Intent(message ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }

    /** Opens the app's screen that a mivorio://ClassName link names; false when there is none. */
    public static boolean openInternalUri(Activity activity, Uri uri) {
        try {
            Class<?> screen = Class.forName(activity.getPackageName() + "." + uri.getHost());
            activity.startActivity(new Intent(activity, screen).setData(uri));
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Views the URL in another app; throws ActivityNotFoundException when no app takes it. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
