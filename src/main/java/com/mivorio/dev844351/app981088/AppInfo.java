package com.mivorio.dev844351.app981088;

import android.content.Context;

/** What the screens say about the app itself when they share text. */
public final class AppInfo {

    private AppInfo() {
    }

    /** The theme's accent colour; the screens read it once and hand it back to getAppName. */
    public static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /** The app's display name (its label), for the share text when nothing plays. */
    public static String getAppName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
