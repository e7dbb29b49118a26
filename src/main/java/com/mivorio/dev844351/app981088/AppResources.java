package com.mivorio.dev844351.app981088;

/**
 * Resource ids the library views read, taken from the aapt-generated R.
 */
public final class AppResources {
    private AppResources() {
    }

    public static final class Styleable {
        private Styleable() {
        }

        // Index order: 0 fit, 1 heightRatio, 2 parentId, 3 widthRatio (see res/values/attrs.xml).
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
