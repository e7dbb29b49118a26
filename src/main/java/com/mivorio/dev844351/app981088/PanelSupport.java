package com.mivorio.dev844351.app981088;

import android.content.Context;
import android.provider.Settings;

/**
 * Slide directions and the device check used by AnimatedPanel.
 */
public final class PanelSupport {
    private PanelSupport() {
    }

    /**
     * Where a panel slides out to. Any other value leaves the panel in place.
     */
    public static final class SlideDirection {
        public static final int TOP = 1;
        public static final int BOTTOM = 2;

        private SlideDirection() {
        }
    }

    public static final class DeviceUtils {
        private DeviceUtils() {
        }

        /**
         * False when the user has turned animations off (animator duration scale 0).
         */
        public static boolean isAnimationEnabled(Context context) {
            return Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) != 0.0f;
        }
    }
}
