package com.mivorio.dev455392.app959679;

import android.content.Context;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Values of the current theme's attributes. */
public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The resource an attribute points at, 0 when it points at none. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** A context with the theme overlay applied. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** An attribute's colour. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? android.support.v4.content.ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static int getPrimaryTextColor(Context context) {
        return textColor(context, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's secondary text colour, or fallback when it has none. */
    public static int getSecondaryTextColor(Context context, int fallback) {
        return textColor(context, android.R.attr.textColorSecondary, fallback);
    }

    private static int textColor(Context context, int attr, int fallback) {
        android.content.res.TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
