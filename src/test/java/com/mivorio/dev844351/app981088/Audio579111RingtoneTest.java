/*
 * Drives the row context-menu items of Audio579111 that set a track as ringtone (group 1),
 * notification sound (group 2) or alarm (group 3). AppHarness supplies the services, external
 * storage and the main looper. Success is read back through RingtoneManager's default URI for the
 * type, followed by a MediaStore query for the saved copy's path; refusals are read from the
 * latest toast. Two permission round trips are covered, each denied first and then granted:
 * write-settings through the system settings screen (request code 50), and the runtime storage
 * permission, whose request code equals the group. The harness is closed after each test.
 */
package com.mivorio.dev844351.app981088;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Setting a row of Audio579111 as ringtone, notification sound or alarm, from its context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio579111RingtoneTest {
    /**
     * Parallel arrays read with one index: group i sets sound TYPES[i], whose copy is expected in
     * the folder DIRECTORIES[i].
     */
    private static final int[] GROUPS = {1, 2, 3};
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM};
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_RINGTONES,
            Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    /**
     * Row positions in the sample playlist: INTRO is an asset track, STREAM is the live stream.
     */
    private static final int INTRO = 0;
    private static final int STREAM = 3;

    private AppHarness harness;
    private Audio579111 activity;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        // The activity is started through a start helper shared with another test class, given
        // this harness.
        activity = Audio579111TrackInfoTest.start(harness).get();
    }

    @After
    public void tearDown() {
        harness.close();
    }

    /** Chooses the group's item of the row's context menu; one the menu lacks is chosen as it would be. */
    private void choose(int row, int group) {
        // An item the menu lacks is built as a RoboMenuItem whose id is the row and whose group is
        // the one asked for, so the activity's handling of choices a real menu would not offer can
        // still be reached.
        MenuItem item = AppHarness.menuItem(activity, row, group);
        if (item == null) {
            RoboMenuItem absent = new RoboMenuItem(row);
            absent.setGroupId(group);
            item = absent;
        }
        activity.onContextItemSelected(item);
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(harness.app, type);
    }

    /** The file of the type's default sound, once set. */
    private File awaitDefault(int type) {
        // Polls up to 100 times, 50 ms of harness time each, so about 5 s, because the copy and
        // the setting happen off the main thread; if no default appears, the query below has no
        // URI to read.
        for (int i = 0; i < 100 && defaultSound(type) == null; i++) {
            harness.run(Duration.ofMillis(50));
        }
        // The DATA column of the media entry holds the saved file's path.
        try (Cursor cursor = harness.app.getContentResolver().query(defaultSound(type),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    /** Clicks OK on the dialog the screen shows and returns its message. */
    private static String confirm() {
        // button1 is the dialog's positive button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.findViewById(android.R.id.button1).performClick();
        // Idling lets the click's effects, such as starting the settings screen or asking for a
        // permission, run before the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    @Test
    public void eachSoundIsSetFromAnAssetRow() throws Exception {
        // Storage permission is granted up front, so no permission request interrupts the copies.
        shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < TYPES.length; i++) {
            // Each type starts unset, so a later non-null default can only come from this choice.
            assertNull(defaultSound(TYPES[i]));
            choose(INTRO, GROUPS[i]);
            File file = awaitDefault(TYPES[i]);
            // The copy must sit in the standard folder for its type and match the asset byte for
            // byte.
            assertEquals(DIRECTORIES[i], file.getParentFile().getName());
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio579111/intro.wav")),
                    Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void setAudioAsRefusesAStreamNoItemNoStorageARingtoneWithoutPhoneAndNoPlaylist() throws Exception {
        shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Group 2 (notification) on the stream row must be refused with a message naming the
        // sound.
        choose(STREAM, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // There is no row 99, so a RoboMenuItem with id 99 is passed, and the activity must report
        // that it found no track.
        choose(99, 3);
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // With storage removed the alarm is refused; storage is mounted again before the next
        // case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(INTRO, 3);
        assertEquals("Can't set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone, the menu must leave out the ringtone item, and choosing group 1 anyway
        // must give its own refusal.
        shadowOf(harness.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(AppHarness.menuItem(activity, INTRO, 1));
        choose(INTRO, 1);
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // The playlist field is cleared by reflection and then put back, so later steps see the
        // activity as it was.
        Object playlist = ReflectionHelpers.getField(activity, "playlist");
        ReflectionHelpers.setField(activity, "playlist", null);
        choose(INTRO, 2);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        ReflectionHelpers.setField(activity, "playlist", playlist);
        // Runs 300 ms so that a copy started by any refused choice would have had time to set a
        // default; none of the three types may be set.
        harness.run(Duration.ofMillis(300));
        for (int type : TYPES) {
            assertNull(defaultSound(type));
        }
    }

    @Test
    public void writeSettingsRoundTripDeniedThenGranted() throws Exception {
        shadowOf(harness.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // An errored WRITE_SETTINGS app op makes the activity first ask, through a dialog, to open
        // the system settings screen.
        shadowOf(harness.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), harness.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Round one delivers CANCELED while the op stays errored; round two switches the op to
        // allowed before delivering OK.
        for (boolean granted : new boolean[]{false, true}) {
            choose(INTRO, 2);
            assertEquals("To set a track as a sound, allow the app to modify system settings.", confirm());
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            // The expected intent is the manage-write-settings action, a package URI for the app
            // and request code 50.
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:com.mivorio.dev844351.app981088 50",
                    settings.intent.getAction() + " " + settings.intent.getData() + " " + settings.requestCode);
            if (granted) {
                shadowOf(harness.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                        Process.myUid(), harness.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
            }
            shadowOf(activity).receiveResult(settings.intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            harness.run(Duration.ofMillis(300));
            if (!granted) {
                assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
            }
        }
        // After the grant, the notification sound is set in its folder without the item being
        // chosen again, so the pending choice is carried out on the result.
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, awaitDefault(RingtoneManager.TYPE_NOTIFICATION).getParentFile().getName());
    }

    /** The system's permission screen answers the screen's request for the storage permission. */
    private ShadowActivity.PermissionsRequest answerStorageRequest(int grant) {
        // The permission request appears as a started activity for result; answering it with the
        // permission names and one grant value delivers the choice back to the activity.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{grant}));
        return request;
    }

    @Test
    public void storagePermissionRoundTripDeniedThenGrantedAfterTheRationale() throws Exception {
        // No storage permission is granted yet, so choosing the alarm asks for it straight away,
        // with request code 3, the same as the group.
        choose(INTRO, 3);
        ShadowActivity.PermissionsRequest denied = answerStorageRequest(PackageManager.PERMISSION_DENIED);
        assertEquals(3, denied.requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, denied.requestedPermissions);
        harness.run(Duration.ofMillis(300));
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        // With the rationale flag set, the activity first shows the explanation dialog; its OK
        // leads to a second, separate request, which is then granted.
        shadowOf(harness.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(INTRO, 3);
        assertEquals("To set a track as a sound, the app saves a copy of it to storage.", confirm());
        ShadowActivity.PermissionsRequest granted = answerStorageRequest(PackageManager.PERMISSION_GRANTED);
        assertNotSame(denied, granted);
        assertEquals(3, granted.requestCode);
        assertEquals(Environment.DIRECTORY_ALARMS, awaitDefault(RingtoneManager.TYPE_ALARM).getParentFile().getName());
    }
}
