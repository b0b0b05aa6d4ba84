/*
 * Drives the activity's track context menu to set a sound or share a track, while
 * MediaStoreProvider records the rows inserted into the media store. select builds a menu item
 * whose group id is a MENU_ constant and whose item id is the track position, then idles the main
 * looper so that dialogs and posted work appear. Tests switch write-settings access through the
 * app-ops shadow and the storage permission through the application shadow. They answer the
 * dialogs, the settings result and the permission result in the order the activity asks for them,
 * then call host.run() before checking broadcasts, rows and copied files.
 */
package com.lorralio.najwakaram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Set a track as ringtone, notification sound or alarm, and share it, from the track
 * context menu. Grants and storage state are set through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Group ids that select puts on the menu item; the item id carries the track position.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION = 2;
    private static final int MENU_ALARM = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Request code passed to onActivityResult to deliver the result of the write-settings screen.
     */
    private static final int REQ_ID_CHANGE_WRITE_SETTINGS = 50;

    private final List<String> broadcasts = new ArrayList<>();
    private final Host host = new Host();
    private final Application app = host.app;
    private Audio584399 activity;
    private MediaStoreProvider mediaStore;

    /**
     * The media store's part: keeps the inserted rows, whose ids are their places from 1.
     */
    public static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after the add, so the third insert returns id 3, which
            // defaultSoundRow maps back to rows.get(2).
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public boolean onCreate() { return true; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    @Before
    public void setUp() {
        // Storage starts mounted; refusalsShowTheirToastAndStartNothing unmounts it for one case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // Playback and cache play no part here.
        shadowOf(app).declareActionUnbindable("com.lorralio.najwakaram.audio.action.START");
        shadowOf(app).declareActionUnbindable("com.lorralio.najwakaram.AudioCache.action.START");
        activity = Robolectric.buildActivity(Audio584399.class).setup().get();
        // The receiver is registered only after startup, so only broadcasts from a test's own
        // steps are recorded.
        host.run();
        IntentFilter filter = new IntentFilter(Audio584399.RINGTONE_SET);
        filter.addAction(Audio584399.RINGTONE_ERROR);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private AudioItem track(int position) {
        // Tests change fields of this item before select, so the activity acts on the changed
        // track.
        return ((AudioListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(position);
    }

    private void select(int menu, int position) {
        // RoboMenuItem takes the position as its item id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(menu);
        activity.onContextItemSelected(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setCanWriteSettings(boolean canWrite) {
        // Sets the write-settings app op for this app's uid and package to allowed or errored.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickLatestDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idled so that whatever the click starts, such as the next dialog or an activity, is
        // visible before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1; this is enough for the small test files.
        for (int b; (b = in.read()) != -1; ) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    private static File publicCopy(String directory, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(directory), name);
    }

    /**
     * The media store row of the type's default sound, which must be the copy's.
     */
    private ContentValues defaultSoundRow(int ringtoneType, File copy) {
        // The default sound URI for the type ends in the provider's row id, and since ids start at
        // 1, subtracting 1 gives the place in rows.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, ringtoneType);
        ContentValues row = mediaStore.rows.get((int) ContentUris.parseId(sound) - 1);
        assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        return row;
    }

    @Test
    public void ringtoneIsCopiedRegisteredAndMadeDefaultOnceBothGrantsAreGiven() throws Exception {
        // Starting with write access off and the storage rationale on makes both grant dialogs
        // appear, in order.
        setCanWriteSettings(false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        select(MENU_RINGTONE, 0);
        // Accepting the first dialog must open the write-settings screen for a result.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Access is granted before the result arrives, so the activity finds it allowed when it
        // checks.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // The storage rationale, then the request.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The copy and registration run only after the storage permission result, so host.run()
        // comes after it.
        host.run();

        // Exactly one RINGTONE_SET is expected, and no error.
        assertEquals(Collections.singletonList(Audio584399.RINGTONE_SET), broadcasts);
        File copy = publicCopy(Environment.DIRECTORY_RINGTONES, "track1.wav");
        ContentValues row = defaultSoundRow(RingtoneManager.TYPE_RINGTONE, copy);
        // The row is flagged as a ringtone and not as an alarm.
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals(Boolean.FALSE, row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // The public copy must hold the same bytes as the asset track1.wav.
        assertArrayEquals(read(app.getAssets().open("track1.wav")), read(new FileInputStream(copy)));

        // With both grants given, the notification sound goes straight through.
        select(MENU_NOTIFICATION, 0);
        // No dialog or request is answered here, because both grants were already given in the
        // first part.
        host.run();
        row = defaultSoundRow(RingtoneManager.TYPE_NOTIFICATION,
                publicCopy(Environment.DIRECTORY_NOTIFICATIONS, "track1.wav"));
        assertEquals(Boolean.TRUE, row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    }

    private void grantBoth() {
        setCanWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void urlTrackIsReadFromItsAddress() throws Exception {
        grantBoth();
        // Bytes the local server returns; the copied file must match them exactly.
        byte[] served = {82, 73, 70, 70, 1, 2, 3, 4};
        // Port 0 lets the system choose a free port, which is read back when the track's address
        // is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bells.wav", exchange -> {
            // The declared length equals the body length, so the response is complete when the
            // exchange closes.
            exchange.sendResponseHeaders(200, served.length);
            exchange.getResponseBody().write(served);
            exchange.close();
        });
        server.start();
        AudioItem track = track(0);
        track.type = AudioItem.Type.URL;
        track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/bells.wav";
        try {
            select(MENU_ALARM, 0);
            host.run();
        } finally {
            // Stopped in finally so that the server is shut down even when the steps throw.
            server.stop(0);
        }

        assertEquals(Collections.singletonList(Audio584399.RINGTONE_SET), broadcasts);
        // The copy is named after the last segment of the URL path, bells.wav.
        File copy = publicCopy(Environment.DIRECTORY_ALARMS, "bells.wav");
        defaultSoundRow(RingtoneManager.TYPE_ALARM, copy);
        assertArrayEquals(served, read(new FileInputStream(copy)));
    }

    @Test
    public void copyThatFailsAnswersRingtoneError() {
        grantBoth();
        AudioItem track = track(0);
        track.type = AudioItem.Type.FILE;
        // This path is never created, so the copy fails, RINGTONE_ERROR is the only broadcast and
        // no row is inserted.
        track.uri = new File(app.getCacheDir(), "missing.wav").getAbsolutePath();

        select(MENU_ALARM, 0);
        host.run();

        assertEquals(Collections.singletonList(Audio584399.RINGTONE_ERROR), broadcasts);
        assertTrue(mediaStore.rows.isEmpty());
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() {
        grantBoth();

        // Each case below changes one condition and checks its own toast: unmounted storage, a
        // live stream, a phone type of none, and a position past the end of the list.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(MENU_NOTIFICATION, 0);
        assertRefused(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)));

        // Storage is mounted again so that only the stream type can cause this refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        track(1).type = AudioItem.Type.STREAM;
        select(MENU_ALARM, 1);
        assertRefused(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)));

        // Storage is mounted and track 0 is not a stream, so only the phone type can refuse the
        // ringtone here.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(MENU_RINGTONE, 0);
        assertRefused(activity.getString(R.string.unable_to_set_ringtone_on_wifi));

        // The phone type is still NONE, but this is a notification sound, so only the missing
        // position 99 applies.
        select(MENU_NOTIFICATION, 99);
        assertRefused(activity.getString(R.string.error_could_not_get_selected_item));
    }

    private void assertRefused(String toast) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A null next service shows that the refused request started no work.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void decliningEitherGrantClearsTheStash() {
        setCanWriteSettings(false);
        select(MENU_NOTIFICATION, 0);
        // Declines the write-settings dialog. When access is later granted and the settings result
        // is delivered, no storage permission may be requested, because the pending request was
        // dropped.
        clickLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        setCanWriteSettings(true);
        activity.onActivityResult(REQ_ID_CHANGE_WRITE_SETTINGS, Activity.RESULT_OK, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        select(MENU_NOTIFICATION, 0);
        // Write access is now on and storage is not granted, so select asks for the storage
        // permission directly.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Granting storage and delivering a settings result after the denial must still start no
        // service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onActivityResult(REQ_ID_CHANGE_WRITE_SETTINGS, Activity.RESULT_OK, null);

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void shareSendsTheNowPlayingTextOfTheTrack() {
        track(0).album = "Live";
        track(0).artist = "Band";
        track(0).year = "1999";
        select(MENU_SHARE, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The text is "Listening to", the title, then album, artist and year in parentheses.
        assertEquals("Listening to Track One (Live, Band, 1999)", sent.getStringExtra(Intent.EXTRA_TEXT));

        AudioItem stream = track(1);
        stream.type = AudioItem.Type.STREAM;
        stream.uri = "http://127.0.0.1/live";
        stream.year = "2020";
        select(MENU_SHARE, 1);
        // For a stream, the parentheses hold only the year and the stream address follows them.
        assertEquals("Listening to Track Two (2020) http://127.0.0.1/live",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
