/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and sound type from the intent, and addSound turns them into a media store uri, which
 * then becomes the default sound before a local broadcast reports the outcome. addSound first
 * deletes media store rows for the target path, then opens the source with openTrack and streams
 * it through copy. On Android 10 and later the row is inserted before writing and the output
 * stream comes from the resolver; below that the file is written directly and the row is inserted
 * afterwards with its path.
 */
package com.mivorio.dev844351.app981088;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into the shared Ringtones, Notifications or Alarms folder, adds it to the media
 * store as a ringtone, notification sound or alarm and makes it the default sound of that type.
 * Answers with the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";
    private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev844351.app981088.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev844351.app981088.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.mivorio.dev844351.app981088.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        // Starts as the error action, so any failure below leaves ERROR as the broadcast; it
        // switches only after the default sound has been set.
        String action = BROADCAST_ERROR;
        try {
            Uri uri = addSound(audioItem, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Log.i(TAG, "Default sound of type " + type + " set to " + uri);
            action = BROADCAST_RINGTONE_SET;
        }
        catch (IOException | RuntimeException e) {
            // audioItem may be null here, because its absence can be the cause of the exception.
            Log.w(TAG, "Unable to set " + (audioItem != null ? audioItem.uri : null) + " as sound of type " + type, e);
        }

        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

    /** Copies the track into the shared folder of its type and returns its media store uri. */
    private Uri addSound(AudioItem audioItem, String folder, int type) throws IOException {
        String directory = getDirectory(type);
        // The file name is the last path segment of the item's uri, so "sounds/bell.mp3" is stored
        // as bell.mp3 and its extension "mp3" gives the MIME type; an unknown extension leaves the
        // MIME type null.
        String name = Uri.parse(audioItem.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(audioItem.title) ? name : audioItem.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // One flag is true for each of the three known types; any other type value lands in the
        // Ringtones folder through getDirectory but sets none of the flags.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        ContentResolver resolver = getContentResolver();
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // an earlier copy of the same name is replaced
        Cursor cursor = resolver.query(contentUri, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        // Matching rows are found by the absolute path in the DATA column and deleted by id, one
        // delete per row; a null cursor skips this cleanup.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
            }
            cursor.close();
        }

        // Stays null on the pre-Android 10 branch, which tells the code after the copy that the
        // row still has to be inserted.
        Uri uri = null;
        InputStream in = openTrack(audioItem, folder);
        try {
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // from Android 10 the media store writes the file at the relative path it is given
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The row must exist before any bytes are written, because the resolver opens its
                // output stream for this uri.
                uri = resolver.insert(contentUri, values);
                if (uri == null) {
                    throw new IOException("The media store did not take " + file);
                }
                out = resolver.openOutputStream(uri);
            }
            else {
                // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
                // throws and the caller broadcasts ERROR.
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
            }
            // The nested finally blocks close the output before the input, and each stream is
            // closed even when copy throws.
            try {
                copy(in, out);
            }
            finally {
                out.close();
            }
        }
        finally {
            in.close();
        }

        if (uri == null) {
            // Only the older branch reaches here: the file already exists, so the row points DATA
            // at the written path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("The media store did not take " + file);
            }
        }
        return uri;
    }

    /** An asset at folder/uri (or uri without a folder), a remote file over HTTP, else a local file. */
    private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {
        if (audioItem.isAsset()) {
            // With folder "tones" and uri "bell.mp3" this opens "tones/bell.mp3"; an empty or null
            // folder opens the uri as is.
            return getAssets().open(TextUtils.isEmpty(folder) ? audioItem.uri : folder + "/" + audioItem.uri);
        }
        if (audioItem.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(audioItem.uri).openConnection();
            // A failing connection throws IOException here, which onHandleIntent turns into the
            // ERROR broadcast.
            return connection.getInputStream();
        }
        return new FileInputStream(audioItem.uri);
    }

    /**
     * Notification and alarm types map to their shared folders; every other value, ringtone
     * included, falls back to Ringtones.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * Reads in 8 KiB chunks until read returns -1 and writes only the count actually read, so a
     * short last chunk carries no stale bytes; neither stream is closed here.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
