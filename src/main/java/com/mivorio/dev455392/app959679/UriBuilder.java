package com.mivorio.dev455392.app959679;

import android.net.Uri;

/**
 * Makes the URIs handed to other apps. The int code each call is given is opaque to this class and
 * is passed on unread.
 */
public final class UriBuilder {
    private UriBuilder() {
    }

    public static Uri fromString(String uriString, int code) {
        return Uri.parse(uriString);
    }

    public static Uri withCode(Uri uri, int code) {
        return uri;
    }

    /** The URI another app opens for a link the WebView does not keep. */
    public static Uri toExternal(Uri uri) {
        return uri.normalizeScheme();
    }
}
