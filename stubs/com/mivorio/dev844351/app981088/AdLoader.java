package com.mivorio.dev844351.app981088;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

/**
 * Stand-in for the ad network (the README lists it): no ad SDK is available here, so it loads no
 * ad and leaves the container as it is; it only logs the requests.
 */
public final class AdLoader {

    private static final String TAG = "AdLoader";

    private AdLoader() {
    }

    /** Would load an ad into the container; leaves the container as it is. */
    public static void loadAd(Activity activity, ViewGroup container) {
        Log.d(TAG, "loadAd " + activity.getClass().getSimpleName());
    }

    /** Would reset the ad state when the user returns to a screen. */
    public static void onActivityRestart() {
        Log.d(TAG, "onActivityRestart");
    }
}
