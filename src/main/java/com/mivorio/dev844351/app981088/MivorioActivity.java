package com.mivorio.dev844351.app981088;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. onCreate lets the screen set its content view, then sets up the
 * toolbar as the action bar (with an Up arrow when a parent screen is reachable). After onCreate
 * the screen is told the toolbar theme's colours through onToolbarSwatchReady, and while it is
 * resumed onDelayedAdLoad runs once after a delay.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Time from onResume to onDelayedAdLoad. */
    private static final long AD_LOAD_DELAY_MILLIS = 3000L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable toolbarSwatchTask = new Runnable() {
        @Override
        public void run() {
            deliverToolbarSwatch();
        }
    };

    private final Runnable delayedAdLoadTask = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout (the no-arg overload); called by onCreate. */
    protected abstract void setContentView();

    /** True when onCreate sets up R.id.toolbar as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True for a screen that is left with Up (it finishes). */
    protected abstract boolean isDetailActivity();

    /** True when the base colours the status bar with the toolbar background. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True when one of getParentClassNamesArray() is an activity that can be started. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens Up may lead to, first reachable one wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
                }
            }
        }

        // posted, so the screen's own onCreate (which inflates the controls) has run first
        handler.post(toolbarSwatchTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.trackEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());

        handler.removeCallbacks(delayedAdLoadTask);
        handler.postDelayed(delayedAdLoadTask, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(delayedAdLoadTask);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(toolbarSwatchTask);
        handler.removeCallbacks(delayedAdLoadTask);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    /**
     * Called once after onCreate with the toolbar theme's background and text colours; -1 for
     * each when the theme has no toolbar_theme.
     */
    protected void onToolbarSwatchReady(int swatchBg, int swatchText) {
    }

    /** Runs a delay after each onResume unless the screen is paused first. */
    public void onDelayedAdLoad() {
    }

    /** The screens' menu is all their own: returns showMenu, i.e. whether the menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = isParentReachable() ? findParentClassName(this) : null;
            if (parent != null) {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deliverToolbarSwatch() {
        int background = -1;
        int text = -1;
        int style = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            background = ThemeUtils.getThemeBackgroundColor(this, style);
            text = ThemeUtils.getContrastColor(background);
        }
        if (getHandleCustomWindowColor() && background != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(background);
        }
        onToolbarSwatchReady(background, text);
    }

    /** The first of the activity's parent class names that is an enabled activity of this app. */
    private static String findParentClassName(MivorioActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names == null) {
            return null;
        }
        PackageManager packageManager = activity.getPackageManager();
        for (String name : names) {
            try {
                ActivityInfo info = packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                if (info.enabled) {
                    return name;
                }
            }
            catch (PackageManager.NameNotFoundException e) {
                // not part of this app: try the next one
            }
        }
        return null;
    }

    /**
     * Tells whether a screen has a parent to go Up to. One instance per screen class: the answer
     * is looked up once and kept.
     */
    public static class ParentChecker {

        private Boolean reachable;

        public ParentChecker() {
        }

        /**
         * @param variant the theme variant the screen is drawn in ("material"); every parent
         *                of this app uses the same theme, so the answer does not depend on it
         */
        public boolean isReachable(MivorioActivity activity, String variant) {
            if (reachable == null) {
                reachable = findParentClassName(activity) != null;
            }
            return reachable;
        }
    }
}
