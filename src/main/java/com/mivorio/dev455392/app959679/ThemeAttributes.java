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
