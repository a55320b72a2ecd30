/*
 * Drives SetRingtoneService directly under Robolectric to make a bundled asset the notification
 * sound, then checks the media store rows, the default notification URI, the local broadcasts and
 * the toast. A receiver registered before each test records every success or error broadcast as
 * its action followed by its error message, which is null on success. run() builds the service,
 * calls onHandleIntent on the test thread and then drains the main looper, so posted work such as
 * the toast and the broadcast delivery happens before the assertions.
 */
package com.telsaria.jennieefjfbjhghgfv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Robolectric installs its FakeMediaProvider for the "media" authority, so the media store calls
// run against a provider that keeps rows and files.
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Filled by the receiver on the main looper, so it is read only after run() has idled it.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One asset item for every test; run() picks the folder, so the same item covers both an
     * existing and a missing file.
     */
    private final AudioItem item = new AudioItem("sample.wav", "Sample", "", AudioItem.TrackType.ASSET);

    @Before public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    private void run(String folder) {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // onHandleIntent is called directly rather than through startService, so the work runs
        // synchronously, after create() has given the service its context.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every row in the external audio collection, so a second row left by a repeated set
     * would show here.
     */
    private int countSounds() {
        try (Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test public void assetBecomesTheNotificationSound() {
        // Set twice: the second copy replaces the first.
        run("Audio456903/playlist_884008_686881_456903");
        run("Audio456903/playlist_884008_686881_456903");
        // Two success broadcasts in order, each with a null error extra.
        assertEquals("[" + SetRingtoneService.BROADCAST_RINGTONE_SET + " null, " + SetRingtoneService.BROADCAST_RINGTONE_SET + " null]", broadcasts.toString());
        // Only one row after two runs is what shows the second copy replaced the first.
        assertEquals(1, countSounds());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // Columns are read by position: 0 file path, 1 title, 2 is_notification, 3 is_ringtone, 4
        // is_pending. The file must sit in a folder named Notifications and be non-empty, and the
        // row must be flagged as a notification, not a ringtone, and no longer pending.
        try (Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.TITLE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            File file = new File(c.getString(0));
            assertEquals("Notifications", file.getParentFile().getName());
            assertTrue(file.length() > 0);
            assertEquals("Sample", c.getString(1));
            assertEquals(1, c.getInt(2));
            assertEquals(0, c.getInt(3));
            assertEquals(0, c.getInt(4));
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sample"));
    }

    @Test public void missingFileGivesError() {
        run("Audio456903/missing");
        assertEquals(1, broadcasts.size());
        // The broadcast itself is the assertion message, so a mismatch shows what actually
        // arrived.
        assertTrue(broadcasts.get(0), broadcasts.get(0).startsWith(SetRingtoneService.BROADCAST_ERROR + " Unable to set the notification sound: "));
        // The text after the first space is the error message, and the toast must show exactly
        // that.
        assertEquals(broadcasts.get(0).substring(broadcasts.get(0).indexOf(' ') + 1), ShadowToast.getTextOfLatestToast());
        // A failed set leaves neither a default notification sound nor a media row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(0, countSounds());
    }
}
