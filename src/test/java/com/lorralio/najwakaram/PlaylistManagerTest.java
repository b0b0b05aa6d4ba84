/*
 * Drives the playlist activity and its manager service under Robolectric and checks the order in
 * which a playlist is loaded, expanded and saved, using the local broadcasts the manager sends.
 * setUp clears the static loaded playlist, creates the manager through host and registers one
 * receiver for the five manager broadcasts, so each test compares a whole ordered sequence. Tests
 * that start the activity call host.run() before they assert anything. nextManagerIntent takes the
 * manager's start intents from the shadow application's started-service queue. The last test calls
 * onHandleIntent directly to check the error, not-found and cancel statuses.
 */
package com.lorralio.najwakaram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist: Audio584399 loads, expands, saves and refreshes its list through
 * Audio584399_PlaylistManager, or builds it directly when the manager is not declared; and the
 * manager's own intents with their statuses and broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the playlist file in app storage: the first start must create it, and the second
     * test writes it beforehand so the activity finds a saved list.
     */
    private static final String FILE = "Audio584399_playlist.json";
    private static final String PLAYLIST_ID = "Audio584399/playlist_1023306_796653_584399";

    private final Host host = new Host();
    private final Application app = host.app;
    private final List<String> broadcasts = new ArrayList<>();
    private Audio584399_PlaylistManager manager;

    @Before
    public void setUp() {
        // The playback and cache services stay unbound: these tests do not need them.
        shadowOf(app).declareActionUnbindable("com.lorralio.najwakaram.audio.action.START");
        shadowOf(app).declareActionUnbindable("com.lorralio.najwakaram.AudioCache.action.START");
        // The loaded playlist is held statically, so it is cleared here to keep a list from an
        // earlier test out of the next one.
        Audio584399_PlaylistManager.setLoadedPlaylist(null);
        manager = host.service(Audio584399_PlaylistManager.class);
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(Audio584399_PlaylistManager.BROADCAST_PLAYLIST_LOADED,
                Audio584399_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED,
                Audio584399_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED,
                Audio584399_PlaylistManager.BROADCAST_PLAYLIST_SAVED,
                Audio584399_PlaylistManager.BROADCAST_ERROR)) {
            filter.addAction(action);
        }
        // An intent matches a filter only if the filter holds every category the intent carries,
        // so adding the default category lets through broadcasts that carry it; broadcasts with no
        // category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The entry keeps only the text after the action's last dot, plus ":status" when
                // the status extra is set. For example, an action ending in ".PLAYLIST_NOT_LOADED"
                // with status NOT_FOUND is recorded as "PLAYLIST_NOT_LOADED:NOT_FOUND". With no
                // dot, lastIndexOf gives -1 and the whole action is kept.
                String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                String status = intent.getStringExtra(Audio584399_PlaylistManager.EXTRA_STATUS);
                broadcasts.add(status != null ? name + ":" + status : name);
            }
        }, filter);
    }

    private Intent nextManagerIntent() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so intents for other services are
        // thrown away on the way, and a later call carries on after the last match. The method
        // returns null once the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (Audio584399_PlaylistManager.class.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    private static int shownTracks(Audio584399 activity) {
        RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // Reports 0 when the recycler has no adapter yet, so a missing list fails the count
        // assertion instead of throwing.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(action);
        intent.putExtra(Audio584399_PlaylistManager.EXTRA_FILENAME, filename);
        return intent;
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesTheList() {
        ActivityController<Audio584399> controller = Robolectric.buildActivity(Audio584399.class).setup();
        host.run();

        // With no file on disk, the load ends NOT_FOUND, which leads to an expand and then a save,
        // in exactly this order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts);
        assertEquals(3, shownTracks(controller.get()));
        assertEquals(PlaylistStatus.SAVED, Audio584399_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void nextStartShowsTheSavedListWithTheSavedModes() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = PLAYLIST_ID;
        // The saved list holds two tracks with their own titles, while a fresh build shows three,
        // so a count of 2 can only come from the file.
        builder.setTracks(new String[]{"track2.wav", "track1.wav"}, new String[]{"Saved Two", "Saved One"},
                new String[]{"", ""}, new String[]{"asset", "asset"});
        DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE));
        new Playlist.FileHandler(builder.build()).write(out);
        out.close();
        // Writes the shuffle and repeat modes into the activity's preferences; the shown playlist
        // must carry both.
        app.getSharedPreferences("com.lorralio.najwakaram.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();

        ActivityController<Audio584399> controller = Robolectric.buildActivity(Audio584399.class).setup();
        host.run();

        // A list read from the file is not expanded, so only the load and the save are broadcast.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(2, shownTracks(controller.get()));
        Playlist shown = Audio584399_PlaylistManager.getLoadedPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, shown.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, shown.repeatMode);
    }

    @Test
    public void refreshExpandsAgainAndStopAndRestartSaveAndReload() {
        ActivityController<Audio584399> controller = Robolectric.buildActivity(Audio584399.class).setup();
        host.run();
        // Drops the startup broadcasts so that only the refresh sequence is compared.
        broadcasts.clear();
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);

        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item carries a progress action view while the request is pending; after
        // host.run() the answer has come and the view is gone.
        assertNotNull("progress shows until the answer comes", refresh.getActionView());
        host.run();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

        controller.pause().stop();
        // Stopping the activity sends a save request to the manager.
        assertEquals(Audio584399_PlaylistManager.ACTION_SAVE, nextManagerIntent().getAction());
        controller.restart();
        Intent reload = nextManagerIntent();
        assertEquals(Audio584399_PlaylistManager.ACTION_LOAD, reload.getAction());
        // The reload allows a file at most 86400000 ms old, which is 24 hours.
        assertEquals(86400000L, reload.getLongExtra(Audio584399_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0));

        // A list left EXPANDED (not saved) is expanded again on return.
        app.getSharedPreferences("com.lorralio.najwakaram.Audio584399.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDED.name()).commit();
        // Brings the activity back to stopped so that restart is legal again.
        controller.resume().pause().stop();
        // Removes the save intent sent by this stop; otherwise nextManagerIntent would return it
        // before the restart's intent.
        shadowOf(app).clearStartedServices();
        controller.restart();
        assertEquals(Audio584399_PlaylistManager.ACTION_EXPAND, nextManagerIntent().getAction());
    }

    @Test
    public void withoutTheManagerTheActivityBuildsTheListDirectly() {
        // With the service removed from the package manager, the activity must build its three
        // tracks itself, start no manager intent and offer no refresh item.
        shadowOf(app.getPackageManager()).removeService(
                new ComponentName(app, Audio584399_PlaylistManager.class));

        ActivityController<Audio584399> controller = Robolectric.buildActivity(Audio584399.class).setup();

        assertEquals(3, shownTracks(controller.get()));
        assertNull(nextManagerIntent());
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.toolbar);
        assertNull("no refresh without the manager", toolbar.getMenu().findItem(R.id.refresh));
    }

    @Test
    public void managerReportsFailedAndCancelledRequests() {
        // The empty filename makes the load fail with ERROR_LOADING and the save fail with
        // ERROR_SAVING. The expand of FILE gives ERROR_EXPANDING, and the load of FILE, which was
        // never written, gives NOT_FOUND.
        manager.onHandleIntent(intent(Audio584399_PlaylistManager.ACTION_LOAD, ""));
        manager.onHandleIntent(intent(Audio584399_PlaylistManager.ACTION_SAVE, ""));
        manager.onHandleIntent(intent(Audio584399_PlaylistManager.ACTION_EXPAND, FILE));
        manager.onHandleIntent(intent(Audio584399_PlaylistManager.ACTION_LOAD, FILE));
        // The cancel is delivered through onStartCommand. After it, the same load that gave
        // NOT_FOUND above reports CANCELLED_LOADING instead.
        manager.onStartCommand(new Intent(Audio584399_PlaylistManager.ACTION_CANCEL), 0, 1);
        manager.onHandleIntent(intent(Audio584399_PlaylistManager.ACTION_LOAD, FILE));
        // LocalBroadcastManager delivers its broadcasts on the main thread, so the main looper is
        // idled before the recorded list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING",
                "PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:CANCELLED_LOADING"), broadcasts);
    }
}
