/*
 * Handles one intent per call on the IntentService worker thread. It reads the track, the optional
 * asset folder and the sound type, and maps the type to a word for messages and a public folder.
 * addSound then copies the track into the media store, and the new entry becomes the system
 * default. Every failure caught in onHandleIntent, from an unknown type to a failed download or a
 * refused settings write, ends in reportError. Success ends in a toast plus
 * BROADCAST_RINGTONE_SET, so a handled intent sends one of the two broadcasts. onCreate prepares
 * the broadcast manager and the main-thread handler that both paths use.
 */
package com.telsaria.jennieefjfbjhghgfv;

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
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets one track as the ringtone, the notification sound or the alarm sound. The track is copied
 * into the public folder for that kind of sound, added to the media store with the matching flag
 * and made the default. The screens start it only after their storage and settings permission
 * steps. The outcome is shown in a toast and sent as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras and actions carry the full class name as a prefix, so their keys cannot clash
     * with another component's extras in the same intent or broadcast.
     */
    private static final String PREFIX = "com.telsaria.jennieefjfbjhghgfv.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

    /**
     * Used both as the connect limit and as the read limit for http and https downloads, 15
     * seconds each. A stalled server ends in a SocketTimeoutException, which is an IOException and
     * is reported as a failure.
     */
    private static final int TIMEOUT_MILLISECS = 15000;

    private LocalBroadcastManager broadcastManager;
    /**
     * Toasts must be shown on a thread with a looper, and onHandleIntent runs on a worker thread,
     * so showToast posts through this handler.
     */
    private Handler mainHandler;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item makes addSound throw NullPointerException, which the catch below reports
        // like any other failure.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type reads as -1, which matches no case and is reported as an unsupported
        // sound type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String soundName;
        String directoryType;
        // The type chooses both the word used in the toast and the public folder the file is
        // copied to.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                directoryType = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                directoryType = Environment.DIRECTORY_ALARMS;
                break;
            default:
                reportError(getString(R.string.unable_to_set_sound_type, type));
                return;
        }

        try {
            Uri soundUri = addSound(item, folder, type, directoryType);
            // Writing the system default needs permission to change settings. A refusal arrives as
            // a RuntimeException and is reported like the copy failures.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        } catch (IOException | RuntimeException e) {
            // Some exceptions carry no message, such as a bare NullPointerException. toString
            // still gives at least the class name.
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            reportError(getString(R.string.unable_to_set_sound, soundName, reason));
            return;
        }

        // Reached only after addSound and the default write succeed, so item is known to be
        // non-null here.
        showToast(getString(R.string.sound_set, item.title, soundName));
        broadcastManager.sendBroadcast(new Intent(BROADCAST_RINGTONE_SET));
    }

    /**
     * Copies the track through the media store into the public folder {@code directory}, flagged
     * as a sound of {@code type} only, and returns its content URI. An earlier copy of the same
     * file name in that folder is replaced. From Android 10 on, the media store places the file
     * (RELATIVE_PATH) and hides it until it is written (IS_PENDING); before, the path is given.
     */
    private Uri addSound(AudioItem item, String folder, int type, String directory) throws IOException {
        String name;
        InputStream in;
        // An asset's uri is a path inside the assets, opened under folder when one is given. With
        // folder "sounds" and uri "bell.mp3", the path opened is "sounds/bell.mp3", and the name
        // is "bell.mp3".
        if (item.isAsset()) {
            name = new File(item.uri).getName();
            in = getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        } else {
            Uri uri = Uri.parse(item.uri);
            String scheme = uri.getScheme();
            // The file name is the last path segment: a path /a/b.mp3 gives "b.mp3".
            name = uri.getLastPathSegment();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                URLConnection connection = new URL(item.uri).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLISECS);
                connection.setReadTimeout(TIMEOUT_MILLISECS);
                // A 4xx or 5xx answer throws here.
                in = connection.getInputStream();
            } else {
                in = new FileInputStream("file".equalsIgnoreCase(scheme) ? uri.getPath() : item.uri);
            }
        }

        // From here on, the finally block closes the input stream on every path, including
        // failures in the media store.
        try {
            ContentResolver resolver = getContentResolver();
            Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            String selection;
            String[] selectionArgs;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later, an entry is matched by its relative path and display
                // name. For ringtones this is, for example, Environment.DIRECTORY_RINGTONES plus
                // "/" together with "b.mp3".
                String relativePath = directory + "/";
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND "
                        + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
                selectionArgs = new String[] { relativePath, name };
            } else {
                File publicDirectory = Environment.getExternalStoragePublicDirectory(directory);
                // The return value is ignored, because the folder may already exist; a folder that
                // cannot be made shows up later as a failed insert or write.
                publicDirectory.mkdirs();
                String path = new File(publicDirectory, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                selection = MediaStore.MediaColumns.DATA + "=?";
                selectionArgs = new String[] { path };
            }
            // Removing earlier entries first leaves the folder with one entry per file name once
            // the insert below succeeds.
            deleteEntries(resolver, collection, selection, selectionArgs);

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // An empty track title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
            // The MIME type is guessed from the file extension only. It is null for an unknown
            // extension, and then the media store is left to decide.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // Exactly one of the three flags is true, so the sound is listed only among the sounds
            // of the chosen kind.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri soundUri = resolver.insert(collection, values);
            if (soundUri == null) {
                throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
            }

            // Any failure after the insert removes the new entry before the exception is rethrown.
            // This keeps an empty or still-pending entry out of the media store.
            try {
                OutputStream out = resolver.openOutputStream(soundUri);
                if (out == null) {
                    throw new IOException(getString(R.string.unable_to_add_to_media_store, name));
                }
                try {
                    // The track is copied in 8 KB chunks until read returns -1 at the end of the
                    // stream.
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // values is cleared so that the update changes only IS_PENDING, which makes
                    // the finished file visible to other apps.
                    values.clear();
                    values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                    resolver.update(soundUri, values, null, null);
                }
            } catch (IOException | RuntimeException e) {
                resolver.delete(soundUri, null, null);
                throw e;
            }
            return soundUri;
        } finally {
            in.close();
        }
    }

    /**
     * Deletes the media store entries that match {@code selection}, one by one.
     */
    private static void deleteEntries(ContentResolver resolver, Uri collection, String selection,
            String[] selectionArgs) {
        // Only the _ID column is read. Each row is deleted by the content URI built from its ID,
        // and a null cursor counts as no match.
        Cursor cursor = resolver.query(collection, new String[] { BaseColumns._ID }, selection,
                selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(collection, cursor.getLong(0)), null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Shows the message and broadcasts it under EXTRA_ERROR_MESSAGE, so an open screen can react
     * as well as the user.
     */
    private void reportError(String message) {
        showToast(message);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void showToast(final String message) {
        // The message is final and captured by the Runnable, which shows it once the main looper
        // runs it.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
