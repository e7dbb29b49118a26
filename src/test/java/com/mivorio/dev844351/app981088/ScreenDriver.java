package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Drives one screen as a user does: launcher start, row taps, the row context menu, dialogs. */
final class ScreenDriver {
    final AppHarness harness;
    final ActivityController<? extends Activity> controller;
    final Activity activity;
    /** The broadcasts of the screen's playlist manager, by name (PLAYLIST_EXPANDED, ...). */
    final List<String> managerSaid = new ArrayList<>();

    /** Starts the screen through its launcher intent (plus extras) and lets it settle. */
    ScreenDriver(AppHarness harness, Class<? extends Activity> screen, Intent extras) {
        this.harness = harness;
        String prefix = getClass().getPackage().getName() + "." + screen.getSimpleName() + ".PlaylistManager.broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(harness.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                managerSaid.add(intent.getAction().substring(prefix.length()));
            }
        }, filter);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(harness.app.getPackageName());
        boolean listed = false;
        for (ResolveInfo info : harness.app.getPackageManager().queryIntentActivities(launch, 0)) {
            listed |= info.activityInfo.name.equals(screen.getName());
        }
        assertTrue(screen.getSimpleName() + " is a launcher activity", listed);
        launch.setClass(harness.app, screen).putExtras(extras);
        controller = Robolectric.buildActivity(screen, launch).setup();
        activity = controller.get();
        waitFor(() -> managerSaid.contains("PLAYLIST_SAVED"));
        harness.run(Duration.ZERO);
    }

    /** Leaves the screen: its stop saves the playlist, then it is destroyed. */
    void close() {
        int said = managerSaid.size();
        controller.pause().stop();
        waitFor(() -> managerSaid.size() > said);
        controller.destroy();
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    void tap(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        harness.run(Duration.ZERO);
    }

    /** Long-press menu of a row, built through PlaylistAdapter as the framework does. */
    ContextMenuBuilder contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** Selects the row's context-menu item of the given action group. */
    void select(int position, int group) {
        ContextMenuBuilder menu = contextMenu(position);
        MenuItem chosen = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                chosen = menu.getItem(i);
            }
        }
        assertNotNull("group " + group, chosen);
        activity.onContextItemSelected(chosen);
    }

    /** Lets background threads work in real time while the main looper runs in small steps. */
    void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            harness.deliverStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Opens the row's track info and returns the info dialog (2) once it shows. A shown dialog 2
     * is closed and dropped first: Robolectric calls onPrepareDialog only when it creates one.
     */
    Dialog trackInfo(int position) {
        if (shadowOf(activity).getDialogById(2) != null) {
            shadowOf(activity).getDialogById(2).dismiss();
            activity.removeDialog(2);
        }
        select(position, 6);
        waitFor(() -> shadowOf(activity).getDialogById(2) != null && shadowOf(activity).getDialogById(2).isShowing());
        return shadowOf(activity).getDialogById(2);
    }

    /**
     * Opens the row's track info and recreates the screen while the lookup is held. The new screen
     * shows the waiting dialog again before its playlist is back, as the device does; returns the
     * info dialog it then shows.
     */
    Dialog trackInfoAcrossRotation(int position) {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        select(position, 6);
        controller.recreate();
        Activity rotated = controller.get();
        rotated.showDialog(3);
        held.forEach(Runnable::run);
        waitFor(() -> shadowOf(rotated).getDialogById(2) != null && shadowOf(rotated).getDialogById(2).isShowing());
        return shadowOf(rotated).getDialogById(2);
    }

    /** A field of the info dialog: its text, or null when hidden. */
    static String field(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The text the screen handed to the share sheet last. */
    String shared() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        while (send != null && !Intent.ACTION_SEND.equals(send.getAction())) {
            send = shadowOf(activity).getNextStartedActivity();
        }
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Answers the screen's permission request with a grant, as the system's dialog does. */
    void grantRequestedPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(harness.app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** Title of the sound set as the default of the type (RingtoneManager.TYPE_*), once it is set. */
    String defaultSoundTitle(int type) {
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(harness.app, type) != null);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(harness.app, type);
        try (Cursor cursor = harness.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Edits one track of the playlist the screen's manager saved (the next start loads it). */
    static void editSavedTrack(File saved, int track, String... keysAndValues) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        JSONObject item = json.getJSONArray("tracks").getJSONObject(track);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            item.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
    }
}
