package com.mivorio.dev844351.app981088;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Colours of the music-control bar, taken from the toolbar theme (R.attr.toolbar_theme) so the
 * controls match the toolbar.
 */
public final class ThemeUtils {

    /** Text colours of the material guidelines on light and on dark backgrounds. */
    private static final int DARK_TEXT = 0xDE000000;
    private static final int LIGHT_TEXT = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at (e.g. a style), 0 when it is not set. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The toolbar background (colorPrimary) a toolbar style sets, -1 when it sets none. */
    public static int getThemeBackgroundColor(Context context, int styleRes) {
        TypedArray a = context.obtainStyledAttributes(styleRes, new int[]{R.attr.colorPrimary});
        try {
            return a.getColor(0, -1);
        }
        finally {
            a.recycle();
        }
    }

    /** Text colour readable on the background: dark on light backgrounds, light on dark ones. */
    public static int getContrastColor(int background) {
        return ColorUtils.calculateLuminance(background | 0xFF000000) > 0.5 ? DARK_TEXT : LIGHT_TEXT;
    }

    /** The active colour halfway toward the background, for controls that are switched off. */
    public static int getInactiveColor(int background, int active) {
        return ColorUtils.blendARGB(active, background | 0xFF000000, 0.5f);
    }

    /** The colour a theme attribute resolves to (a colour value or a colour resource). */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }
}
