package com.mivorio.dev455392.app959679;

import android.content.Context;

/** The app's theme: its resource and the name it is shown under. */
public final class AppColors {
    private AppColors() {
    }

    /** The theme the app's screens use. */
    public static int getThemeId(Context context) {
        return context.getApplicationInfo().theme;
    }

    /** The name a theme is shown under: the app's label for the app's theme, else the theme's own name. */
    public static String getThemeName(Context context, int themeId) {
        if (themeId == getThemeId(context) || themeId == 0)
            return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        return context.getResources().getResourceEntryName(themeId);
    }
}
