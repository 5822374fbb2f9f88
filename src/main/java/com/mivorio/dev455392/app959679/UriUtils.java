package com.mivorio.dev455392.app959679;

import android.net.Uri;

/** Tests and display forms of the links a web page follows. */
public final class UriUtils {
    /** The scheme of the app's own links, which open one of its screens. */
    static final String INTERNAL_SCHEME = "mivorio";

    private UriUtils() {
    }

    public static boolean isInternal(Uri uri) {
        return INTERNAL_SCHEME.equals(uri.getScheme());
    }

    /** Links the WebView loads itself. */
    public static boolean isWebViewLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme) || "about".equals(scheme)
                || "data".equals(scheme) || "javascript".equals(scheme);
    }

    /** The number of a tel: link as a dialable tel: URI string, without its spacing. */
    public static String getPhoneNumber(Uri uri) {
        return "tel:" + uri.getSchemeSpecificPart().replaceAll("[\\s()-]", "");
    }

    /** The link as a user reads it: without the scheme of a web link. */
    public static String getDisplayUrl(Uri uri) {
        String url = uri.toString();
        return isWebViewLink(uri) && uri.getHost() != null ? url.substring(url.indexOf("://") + 3) : url;
    }

    /** A display URL without a trailing slash. */
    public static String formatDisplayUrl(String displayUrl) {
        return displayUrl.endsWith("/") ? displayUrl.substring(0, displayUrl.length() - 1) : displayUrl;
    }
}
