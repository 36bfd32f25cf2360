/*
 * Drives the activity's ringtone, notification and alarm context items and checks the outcome
 * against the system default sounds, the media store inserts and the local broadcasts. Each test
 * starts a fresh AndroidHost and registers a receiver that records SET and ERROR actions in order.
 * Tests grant or refuse the storage permission and write-settings access, or change phone type and
 * storage state. They then press dialog buttons or answer permission prompts, settling the host
 * after each step. Expected copies are compared byte for byte with the source WAV files.
 */
package com.ixdaren.selenagomezsongsoffline;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.ixdaren.selenagomezsongsoffline.host.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ringtone, notification and alarm sound (context groups 1 to 3) through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    /**
     * Granted up front in most tests so no storage prompt appears; one test grants it only after
     * the prompt.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The receiver below appends each received action here, so a test can assert both the count
     * and the order of outcomes.
     */
    private static final String SET = SetRingtoneService.ACTION_RINGTONE_SET;
    private static final String ERROR = SetRingtoneService.ACTION_ERROR;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lets tests capture bytes written to media store entries and read back the ContentValues of
     * each insert.
     */
    private final ShadowContentResolver mediaStore = shadowOf(app.getContentResolver());
    private final List<String> broadcasts = new ArrayList<>();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        // Starting the host clears the broadcast manager singleton, so it must come before the
        // receiver is registered on the new instance.
        host = AndroidHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The first insert gets id 1 and the second id 2, which is why media(1) and media(2) match
        // the entries in the order the service inserts them.
        mediaStore.setNextDatabaseIdForInserts(1);
        IntentFilter filter = new IntentFilter(SET);
        filter.addAction(ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Group picks the sound type (1 ringtone, 2 notification, 3 alarm; 12 is the download item)
     * and row picks the track: 0 and 1 are asset songs, 3 the remote song, 4 the live stream.
     * Settling afterwards lets the started service and its background work finish.
     */
    private void select(int group, int row) {
        host.activity().onContextItemSelected(new MenuBuilder(host.activity()).add(group, row, 0, "x"));
        host.settle();
    }

    /**
     * Returns null while no default of that type has been set.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    private static Uri media(int id) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** What is written to the media store entry with that id. */
    private ByteArrayOutputStream entry(int id) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Must be registered before the service writes that entry, or its bytes are not captured.
        mediaStore.registerOutputStream(media(id), out);
        return out;
    }

    /** Presses OK on the confirm dialog showing that message. */
    private void confirm(int message) {
        // Checks the message first, so OK is pressed on the dialog the test expects and not on
        // some other one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
    }

    @Test
    public void ringtoneAndAlarmPointAtStoredCopiesOfTheSongs() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        ByteArrayOutputStream ringtone = entry(1);
        ByteArrayOutputStream alarm = entry(2);
        host.launch(null);

        // Ringtone from row 0: the first insert, id 1, holds song1.wav and is flagged IS_RINGTONE.
        select(1, 0);
        assertEquals(media(1), sound(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/song1.wav")), ringtone.toByteArray());
        assertTrue(mediaStore.getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        // Alarm from row 1 becomes the second insert, id 2, holding song2.wav.
        select(3, 1);
        assertEquals(media(2), sound(RingtoneManager.TYPE_ALARM));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/song2.wav")), alarm.toByteArray());
        assertTrue(mediaStore.getInsertStatements().get(1).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(Arrays.asList(SET, SET), broadcasts);
    }

    @Test
    public void liveStreamPhoneWithoutRadioAndUnmountedStorageAreRefused() {
        shadowOf(app).grantPermissions(STORAGE);
        host.launch(null);
        // The live stream is refused before any storage work, so no broadcast is sent.
        select(1, 4);
        assertEquals("A live stream cannot be set as the ringtone", ShadowToast.getTextOfLatestToast());

        // With no phone radio a ringtone is refused, but a notification sound is still set and
        // gives the only SET broadcast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        select(2, 0);  // a notification sound needs no phone
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));

        // With storage unmounted the alarm is refused too, so ringtone and alarm stay unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        assertEquals(Arrays.asList(SET), broadcasts);
    }

    @Test
    public void writeSettingsScreenThenStoragePromptThenTheSoundIsSet() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Write-settings access is denied, so choosing a notification sound first shows the
        // explanation dialog.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        host.launch(null);
        select(2, 2);
        confirm(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult screen = shadowOf(host.activity()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        // The settings screen is started for a result with request code 50; its result resumes the
        // flow.
        assertEquals(50, screen.requestCode);

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Once access is allowed, the returned result leads on to the storage prompt, since
        // storage is not yet granted.
        shadowOf(host.activity()).receiveResult(screen.intent, Activity.RESULT_OK, null);
        host.settle();
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity()).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, prompt.requestedPermissions);

        shadowOf(app).grantPermissions(STORAGE);
        // Granting storage completes the original notification request without the item being
        // chosen again.
        host.activity().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.settle();
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Arrays.asList(SET), broadcasts);
    }

    @Test
    public void refusedStoragePermissionSetsNothing() {
        // With a rationale required, the explanation dialog comes before the system prompt.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        host.launch(null);
        select(3, 0);
        confirm(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity()).getLastRequestedPermission();
        // A denied answer sets nothing and sends neither SET nor ERROR.
        host.activity().onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        host.settle();
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void remoteSongIsCopiedFromTheOfflineCacheOnly() throws Exception {
        shadowOf(app).grantPermissions(STORAGE);
        ByteArrayOutputStream copy = entry(1);
        host.launch(null);
        // Before a download, the remote song (row 3) cannot be set: nothing is inserted and ERROR
        // is broadcast.
        select(2, 3);
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(Arrays.asList(ERROR), broadcasts);

        // After the download, entry 1 is still free because the failed attempt inserted nothing,
        // and it receives the bytes of remote_song.wav.
        select(12, 3);  // download
        select(2, 3);
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/host/data/remote_song.wav")), copy.toByteArray());
        assertEquals(Arrays.asList(ERROR, SET), broadcasts);
    }
}
