/*
 * Checks that SetRingtoneService copies a chosen track into the shared folder for its sound type
 * and makes that copy the system default, with Robolectric as the host. setUp registers a local
 * receiver that records each result action without its prefix. It also adds a one-entry asset
 * archive to the app's AssetManager, so that an asset track exists. setSound starts the service
 * with the item, folder and type extras, then pumps the main looper until a new broadcast arrives.
 * assertDefaultIsCopy then reads the default's media store row. The tests cover an asset track for
 * all three types, a track fetched over HTTP, and a missing asset.
 */
package com.mivorio.dev844351.app981088;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The extra keys and result actions all start with this prefix; the receiver strips it, so the
     * list holds bare names such as "RINGTONE_SET".
     */
    private static final String PREFIX = "com.mivorio.dev844351.app981088.SetRingtoneService.";
    /**
     * Every copied file must match these bytes exactly.
     */
    private static final byte[] SOUND = "RIFF sound bytes".getBytes();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main thread; setSound knows the service finished when this
     * list grows.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // the screens' SetRingtoneReceiver filter
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only broadcasts sent through LocalBroadcastManager reach this receiver, and only with
        // the default category.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // For example, PREFIX + "ERROR" is stored as "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);

        // Robolectric reads assets only from the app's .ap_, so the test track comes in an
        // asset-only package added to the app's AssetManager
        File apk = tmp.newFile("sounds.apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry lies under assets/, so the asset path is sounds/bell.wav, matching the
            // folder "sounds" and the uri "bell.wav" that the tests pass.
            out.putNextEntry(new ZipEntry("assets/sounds/bell.wav"));
            out.write(SOUND);
        }
        // Added only after try-with-resources has closed the archive, so the entry is complete.
        context.getAssets().addAssetPath(apk.getPath());
    }

    private void setSound(AudioItem item, String folder, int type) throws InterruptedException {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The count is taken before the start, so the wait below stops on this call's broadcast
        // rather than an earlier one.
        int before = broadcasts.size();
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // the IntentService works on its own thread; its broadcast arrives through the main looper
        for (int i = 0; i < 500 && broadcasts.size() == before; i++) {
            Thread.sleep(10);
            // idle runs the work posted to the main thread, which is where the broadcast is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static AudioItem item(String uri, AudioItem.Type type) {
        // The title is always "Bell"; only the uri and type differ between tests.
        return new AudioItem(uri, "Bell", "", type, null, null, null);
    }

    /**
     * The default of the type is a media store entry with only the type's flag, for a copy of the
     * track in the type's shared folder (Robolectric's media store picks the file's name and root).
     */
    private void assertDefaultIsCopy(int type, String directory) throws Exception {
        // Reads the system setting for the given type, which the service is expected to have
        // changed.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            File file = new File(cursor.getString(0));
            // The parent folder's name must be the type's shared folder, e.g.
            // Environment.DIRECTORY_RINGTONES for a ringtone.
            assertEquals(directory, file.getParentFile().getName());
            assertArrayEquals(SOUND, Files.readAllBytes(file.toPath()));
            // Builds the three expected flags; for TYPE_NOTIFICATION this gives "010". The row's
            // ints are joined as text, and the leading "" keeps the + from adding them as numbers.
            assertEquals((type == RingtoneManager.TYPE_RINGTONE ? "1" : "0")
                    + (type == RingtoneManager.TYPE_NOTIFICATION ? "1" : "0")
                    + (type == RingtoneManager.TYPE_ALARM ? "1" : "0"),
                    cursor.getInt(1) + "" + cursor.getInt(2) + cursor.getInt(3));
        }
    }

    @Test
    public void setsAnAssetTrackAsRingtoneNotificationSoundAndAlarm() throws Exception {
        // Parallel arrays: index i pairs each type with the folder its copy must land in.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < types.length; i++) {
            // The old default may be null; assertNotEquals only proves that the service replaced
            // it.
            Uri before = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            setSound(item("bell.wav", AudioItem.Type.ASSET), "sounds", types[i]);
            assertNotEquals(before, RingtoneManager.getActualDefaultRingtoneUri(context, types[i]));
            assertDefaultIsCopy(types[i], directories[i]);
        }
        // One RINGTONE_SET for each type, and no ERROR.
        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", broadcasts.toString());
    }

    @Test
    public void fetchesARemoteTrack() throws Exception {
        File www = tmp.newFolder("www");
        Files.write(new File(www, "chime.wav").toPath(), SOUND);
        // Serves the www folder on a free port (0); only its plain file route is used, for
        // /chime.wav.
        LocalMediaServer server = new LocalMediaServer(www, "/live", "chime.wav", 128, 32).start(0);
        try {
            // A remote item needs no asset folder, so null is passed.
            setSound(item(server.url("/chime.wav"), AudioItem.Type.REMOTE), null, RingtoneManager.TYPE_NOTIFICATION);
        }
        finally {
            // Stopped even when setSound throws.
            server.stop();
        }
        // The list was already filled during setSound, so checking it after the server stops is
        // fine.
        assertEquals("[RINGTONE_SET]", broadcasts.toString());
        assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void aMissingTrackIsAnErrorAndKeepsTheDefault() throws Exception {
        // The archive has no gone.wav, so the service must fail.
        setSound(item("gone.wav", AudioItem.Type.ASSET), "sounds", RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", broadcasts.toString());
        // The alarm default stays unset after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
