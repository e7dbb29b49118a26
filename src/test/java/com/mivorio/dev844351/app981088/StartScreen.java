/*
 * Builds a launcher intent for the class named by -Dscreen, loads that class and runs it through
 * Robolectric's setup, then lets AppHarness advance time. If -Dchoose is given, each pick calls
 * onContextItemSelected with a menu item from AppHarness.menuItem. Any dialog still showing after
 * a pick is printed and dismissed, and when a sound group was picked the three defaults are
 * printed. Finally the recursive print writes the visible view tree, and the decor view is
 * rendered into a 1080×1920 bitmap saved under target. The harness is closed in finally.
 */
package com.mivorio.dev844351.app981088;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: launches one screen through its launcher intent, with Robolectric as the host,
 * lets it run, prints what it shows and saves a PNG of it. {@code -Dchoose=ROW:GROUP,...} then
 * chooses items of rows' context menus as a user would (storage permission granted), e.g. 0:1 sets
 * row 0 as ringtone, 3:6 shows row 3's track info, and prints the dialogs and the default sounds.
 * {@code mvn -B test -Dtest=StartScreen -Dscreen=Audio579111 [-Dseconds=5] [-Dchoose=0:1,0:2,0:3]}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // With no -Dscreen, the Audio579111 screen starts.
        String screen = System.getProperty("screen", "Audio579111");
        AppHarness harness = new AppHarness();
        try {
            // The screen is a simple class name in this test's own package.
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(harness.app, getClass().getPackage().getName() + "." + screen);
            // Class.forName throws ClassNotFoundException when no class has that name.
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup() takes the activity from creation to a resumed, visible state.
            Activity activity = Robolectric.buildActivity(type, launch).setup().get();
            // Long.getLong reads -Dseconds and falls back to 3.
            harness.run(Duration.ofSeconds(Long.getLong("seconds", 3)));
            String choose = System.getProperty("choose", "");
            if (!choose.isEmpty()) {
                // Granted once, before all picks.
                shadowOf(harness.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                for (String pick : choose.split(",")) {
                    // For example, "3:6" gives row 3 and group 6; a pick without a colon makes
                    // rowGroup[1] throw.
                    String[] rowGroup = pick.split(":");
                    activity.onContextItemSelected(AppHarness.menuItem(activity,
                            Integer.parseInt(rowGroup[0]), Integer.parseInt(rowGroup[1])));
                    // Each pick gets one second for its background work.
                    harness.run(Duration.ofSeconds(1));
                    // The latest dialog may be left from an earlier pick; the isShowing check and
                    // the dismiss below keep one dialog from printing twice.
                    Dialog dialog = ShadowDialog.getLatestDialog();
                    if (dialog != null && dialog.isShowing()) {
                        System.out.println("== dialog for row " + rowGroup[0] + ":");
                        print(dialog.getWindow().getDecorView(), "  ");
                        dialog.dismiss();
                        activity.removeDialog(2);
                    }
                }
                // a sound was chosen: groups 1 to 3
                if (choose.matches(".*:[123](,.*)?")) {
                    for (int sound : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
                        System.out.println("== default sound of type " + sound + ": "
                                + RingtoneManager.getActualDefaultRingtoneUri(harness.app, sound));
                    }
                }
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + screen + ": " + activity.getTitle());
            print(root, "");
            // Exact specs fix the layout at 1080×1920, the same size as the bitmap drawn below.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The path is relative to the working directory, e.g. target/Audio579111.png;
            // FileOutputStream throws if target does not exist.
            File png = new File("target", screen + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved " + png.getAbsolutePath());
        } finally {
            // Closed even when a step above throws.
            harness.close();
        }
    }

    /**
     * Walks the tree depth-first; a view that is not VISIBLE is skipped together with all its
     * children.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        try {
            // A view with no id (getId() of -1 or 0) is printed with an empty name.
            id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        } catch (android.content.res.Resources.NotFoundException generated) {
            // an id made at run time has no name
        }
        // CompoundButtons are TextViews too, but they are left out, as are texts that are empty.
        if (view instanceof TextView && !(view instanceof CompoundButton) && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + id + " \"" + ((TextView) view).getText() + "\"");
        } else if (view instanceof SeekBar) {
            SeekBar bar = (SeekBar) view;
            System.out.println(indent + id + " " + bar.getProgress() + "/" + bar.getMax() + (bar.isEnabled() ? "" : " disabled"));
        } else if (view instanceof ImageView && !id.isEmpty()) {
            System.out.println(indent + "[" + id + "]" + (view.isEnabled() ? "" : " disabled"));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The indent grows only below a named view, so unnamed layout containers add no
                // depth.
                print(group.getChildAt(i), indent + (id.isEmpty() ? "" : "  "));
            }
        }
    }
}
