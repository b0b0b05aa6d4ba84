/*
 * Drives the app end to end under Robolectric. ShadowMediaPlayer is given the three asset tracks
 * and their lengths, Host answers the screen's service binds, and a receiver collects local state
 * and error broadcasts. Most tests launch the screen, act on its rows, buttons, menu or seek bar,
 * and call host.run so started service intents and queued messages settle. They then assert on
 * AudioService, the views, the notification, toasts and saved preferences. The remaining tests
 * call onStartCommand on AudioService or SoundboardService directly with a playlist built here.
 */
package com.lorralio.najwakaram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screen's controls drive AudioService, which plays the asset tracks; and
 * SoundboardService under its own actions.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Most action, extra, broadcast and preference names below are built from this prefix.
     */
    private static final String PREFIX = "com.lorralio.najwakaram.";
    private static final String TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Entry i of ASSETS, TITLES and DURATIONS describes the same track, and i is also its list row
     * and playlist index, so clicking row 1 is expected to play track2.wav, titled Track Two, for
     * 3000 ms.
     */
    private static final String[] ASSETS = {"track1.wav", "track2.wav", "track3.wav"};
    private static final String[] TITLES = {"Track One", "Track Two", "Track Three"};
    /** The assets' real lengths in milliseconds. */
    private static final int[] DURATIONS = {2000, 3000, 4000};

    private Host host;
    /**
     * Collects every local state and error broadcast in arrival order; JUnit builds a new test
     * instance per method, so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers of the screens launched in this test, kept so tearDown can finish their
     * lifecycles.
     */
    private final List<ActivityController<Audio584399>> activities = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // A new Host also clears the static LocalBroadcastManager, so the receiver registered
        // below listens on a manager tied to this test's application.
        host = new Host();
        // An asset opens as the app's resource file at the asset's offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Registers each asset's length with a preparation delay of 0, so a player given that
        // asset prepares at once and reports the real duration; track 1, for instance, lasts 3000
        // ms.
        for (int i = 0; i < ASSETS.length; i++) {
            ShadowMediaPlayer.addMediaInfo(asset(i), new ShadowMediaPlayer.MediaInfo(DURATIONS[i], 0));
        }
        // The screen binds both services while it is set up, so the binds must be answerable
        // before any launch.
        host.bindScreenServices();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // An IntentFilter matches only if it lists every category the intent carries, so adding
        // the default category lets through broadcasts sent with it as well as those with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Tests read the last entry as the most recent broadcast, for example the error
                // after a failed prepare.
                broadcasts.add(intent);
            }
        }, filter);
    }

    // Activities stay registered for local broadcasts, services for playlist hand-overs.
    @After
    public void tearDown() {
        // Screens are finished before host.destroy ends the services they were bound to.
        for (ActivityController<Audio584399> controller : activities) {
            controller.pause().stop().destroy();
        }
        host.destroy();
        // Drops the descriptor transform set in setUp, so asset sources are not rewritten in later
        // tests.
        DataSource.reset();
    }

    /**
     * Builds the key ShadowMediaPlayer looks up for a track. With the transform from setUp, the
     * source becomes asset@ plus the asset's start offset, the same string the player sees when
     * the service opens that asset. Media info and exceptions registered under it therefore apply.
     * The descriptor is needed only for its offset and length.
     */
    private DataSource asset(int track) throws IOException {
        AssetFileDescriptor fd = host.app.getAssets().openFd(ASSETS[track]);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        return source;
    }

    /**
     * Runs the launcher intent with one int extra through setup, then runs the host so bound
     * services connect and started intents are delivered before the test looks at anything.
     */
    private ActivityController<Audio584399> launch(String extra, int value) {
        Intent intent = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        ActivityController<Audio584399> controller = Robolectric.buildActivity(Audio584399.class,
                intent.putExtra(extra, value)).setup();
        activities.add(controller);
        host.run();
        return controller;
    }

    private Audio584399 launch() {
        // An extra named none gives the plain launch the same path as one that carries an option.
        return launch("none", 0).get();
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * Moves the main looper's clock forward, running every message due in that span, such as a
     * player's completion or the screen's timers. It then lets the host deliver any service
     * intents they started; advance(3000) after starting Track Two reaches its end.
     */
    private void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private static String text(Audio584399 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Audio584399 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring at 480 wide and at most 2000 high and then laying out attaches the rows that
        // fit, so for an unscrolled list the child at an index is the row at that adapter
        // position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list.getChildAt(position);
    }

    private void click(Audio584399 activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * The service's state, its current item's title and the playlist's current index must all
     * point at the same track.
     */
    private static void assertPlaying(AudioService service, int track) {
        assertEquals(PlaybackState.Playing, service.getState());
        assertEquals(TITLES[track], service.getCurrentItem().title);
        assertEquals(track, service.getPlaylist().getCurrentIndex());
    }

    /**
     * The play and pause controls take turns: exactly one of them is visible.
     */
    private void assertPauseShown(Audio584399 activity, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItsAssetAndTheScreenFollows() {
        Audio584399 activity = launch();
        row(activity, 1).performClick();
        host.run();

        AudioService service = service();
        assertPlaying(service, 1);
        // The duration comes from the media info registered for track2.wav: 3000 ms.
        assertEquals(DURATIONS[1], service.getDuration());
        assertEquals("Track Two", text(activity, R.id.track_title));
        assertPauseShown(activity, true);
        assertEquals(DURATIONS[1], ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        // 3000 ms shows as minutes and seconds, 0:03.
        assertEquals("0:03", text(activity, R.id.time_total));
        assertEquals("Track Two (playing)",
                ((TextView) row(activity, 1).findViewById(R.id.row_title)).getText().toString());
        // Playing puts the service in the foreground with a notification whose text matches the
        // row's.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track Two (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void controlsDriveTheService() {
        Audio584399 activity = launch();
        AudioService service = service();
        // Before anything plays, next only moves the current index.
        click(activity, R.id.next);
        assertEquals(PlaybackState.Stopped, service.getState());
        assertEquals(Typeface.BOLD, ((TextView) row(activity, 0).findViewById(R.id.row_title)).getTypeface().getStyle());

        click(activity, R.id.play);
        assertPlaying(service, 0);
        // One second of playback passes on the main looper before the pause.
        advance(1000);
        click(activity, R.id.pause);
        assertEquals(PlaybackState.Paused, service.getState());
        assertPauseShown(activity, false);
        // Pausing takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The current time blinks while paused; the position holds.
        int position = service.getCurrentPosition();
        assertTrue(position >= 1000);
        // Half a second in, the paused time is hidden; after another half second it shows again.
        advance(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        advance(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        assertEquals(position, service.getCurrentPosition());

        click(activity, R.id.play);
        assertPlaying(service, 0);
        // Play resumes from the paused position rather than from the start.
        assertTrue(service.getCurrentPosition() >= position);
        click(activity, R.id.next);
        assertPlaying(service, 1);
        click(activity, R.id.prev);
        assertPlaying(service, 0);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 1500 ms would, with fromUser set.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.run();
        assertEquals(1500, service.getCurrentPosition());
        // 1500 ms shows as 0:01: the display keeps whole seconds.
        assertEquals("0:01", text(activity, R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(PlaybackState.Stopped, service.getState());
        assertPauseShown(activity, false);
        // Once stopped, the service reports a position of -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void modeIndicatorsAndMenuSetTheModes() {
        Audio584399 activity = launch();
        Playlist playlist = service().getPlaylist();

        // One click on the repeat indicator moves it from its starting mode to repeating one
        // track, with a toast and the matching icon.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        click(activity, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());

        // The menu sets a mode directly rather than stepping through the modes.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // Both modes are saved by their enum names in preferences named with the prefix plus
        // AudioActivity.
        SharedPreferences saved = host.app.getSharedPreferences(PREFIX + "AudioActivity", 0);
        assertEquals("ALL_TRACKS", saved.getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", saved.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void shareSendsTheNowPlayingTextAndGoToCurrentTrackToasts() {
        Audio584399 activity = launch();
        row(activity, 2).performClick();
        host.run();

        shadowOf(activity).clickMenuItem(R.id.share);
        // Share starts an ACTION_SEND activity whose text names the track tapped above.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track Three", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackFromTheLaunchingIntentPlaysOnceReady() {
        // AutoPlayTrack with value 2 asks for the third track; launch has already run the host, so
        // it is playing by the assertion.
        ActivityController<Audio584399> controller = launch("AutoPlayTrack", 2);
        assertPlaying(service(), 2);
        // The user picks another track and rotates. Without the manager the new screen builds
        // its playlist at once, so it is there when the service connects: the picked track goes on.
        row(controller.get(), 0).performClick();
        host.run();
        shadowOf(host.app.getPackageManager()).removeService(
                new ComponentName(host.app, Audio584399_PlaylistManager.class));
        // recreate rebuilds the activity the way a configuration change does, carrying its saved
        // state into the new one.
        controller.recreate();
        host.run();
        assertPlaying(service(), 0);
    }

    @Test
    public void rotationKeepsTitleModesAndPlayback() {
        ActivityController<Audio584399> controller = launch("none", 0);
        row(controller.get(), 1).performClick();
        host.run();
        click(controller.get(), R.id.indicator_repeat);
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).scrollToPosition(2);
        host.run();

        controller.recreate();
        host.run();
        Audio584399 activity = controller.get();
        assertPlaying(service(), 1);
        assertEquals("Track Two", text(activity, R.id.track_title));
        assertPauseShown(activity, true);
        // The first fully shown row, which the new screen scrolls to.
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        // The repeat mode is held in the service's playlist, so it survives the screen being
        // rebuilt.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(
                ((ImageView) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTrackThatFailsToPrepareSendsAnError() throws IOException {
        // Makes setting track3.wav as a player's source throw, so playing the third track fails
        // before it prepares.
        ShadowMediaPlayer.addException(asset(2), new IOException("unreadable"));
        Audio584399 activity = launch();
        row(activity, 2).performClick();
        host.run();
        assertEquals(PlaybackState.Stopped, service().getState());
        // The failure replaces the title with an error naming the track.
        assertEquals("Unable to play Track Three", text(activity, R.id.track_title));
        assertPauseShown(activity, false);

        // A player that reports an error while preparing stops the same way.
        ShadowMediaPlayer.addMediaInfo(asset(0), new ShadowMediaPlayer.MediaInfo(DURATIONS[0], -1));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each player created from here on, so players.get(0) is the one
        // made for Track One.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        row(activity, 0).performClick();
        host.run();
        // The -1 preparation delay registered above keeps the player preparing, so the error can
        // arrive during preparation.
        assertEquals(PlaybackState.Preparing, service().getState());
        players.get(0).invokeErrorListener(1, 0);
        host.run();
        assertEquals(PlaybackState.Stopped, service().getState());
        assertEquals("Unable to play Track One", text(activity, R.id.track_title));
        // The error broadcast is the last one received and carries the same message as the title.
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Unable to play Track One", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    /**
     * Builds a playlist of the three assets without a screen, for tests that hand it to a service
     * through setPlaylist.
     */
    private Playlist playlist(String id) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = id;
        builder.setTracks(ASSETS, TITLES, new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        return builder.build();
    }

    /**
     * Starts the service with the action; a track index of -1 names no track.
     */
    private void command(AudioService service, String action, int track) {
        // startId is always 1 here, because the intent goes straight to the service instead of
        // through the queue that Host.run drains.
        service.onStartCommand(new Intent(PREFIX + action).putExtra(TRACK_INDEX, track), 0, 1);
        host.run();
    }

    @Test
    public void aCompletedTrackAdvancesByRepeatAndShuffleModes() {
        AudioService service = service();
        // repeat mode, shuffle order (null: sequential), track played, next track (-1: stopped)
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, null, 2, -1},
                {Playlist.RepeatMode.ONE_TRACK, null, 2, 2},
                {Playlist.RepeatMode.ALL_TRACKS, null, 2, 0},
                {Playlist.RepeatMode.OFF, Arrays.asList(2, 0, 1), 1, -1},
                {Playlist.RepeatMode.ALL_TRACKS, Arrays.asList(2, 0, 1), 1, 2},
        };
        // Each case gets a new playlist, so modes and shuffle order from the previous case do not
        // carry over.
        for (Object[] c : cases) {
            Playlist playlist = playlist("modes");
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            if (c[1] != null) {
                playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                // Shuffle order lists track indices in play order. With 2, 0, 1, track 1 is played
                // last, so at its end OFF stops and ALL_TRACKS wraps to track 2, the first in that
                // order.
                playlist.shuffleOrder = new ArrayList<>((List<Integer>) c[1]);
            }
            service.setPlaylist(playlist);
            int track = (Integer) c[2];
            command(service, "audio.action.PLAY", track);
            assertPlaying(service, track);
            // Advancing by the track's own length reaches its completion; for track 2 that is 4000
            // ms.
            advance(DURATIONS[track]);
            int next = (Integer) c[3];
            // Names the case in failure messages.
            String label = Arrays.toString(c);
            if (next == -1) {
                assertEquals(label, PlaybackState.Stopped, service.getState());
            } else {
                assertEquals(label, TITLES[next], service.getCurrentItem().title);
                assertPlaying(service, next);
            }
            // The playlist's playerState is expected to follow the service's state after the
            // completion.
            assertEquals(label, service.getState(), playlist.playerState);
        }
    }

    @Test
    public void pauseWhileNothingPlaysKeepsTheServiceStopped() {
        AudioService service = service();
        service.setPlaylist(playlist("idle"));
        // The playlist has not started and -1 names no track, so there is nothing to pause.
        command(service, "audio.action.PAUSE", -1);
        assertEquals(PlaybackState.Stopped, service.getState());
        // The Stopped state is sent again so a stale pause control falls back to play ...
        assertEquals(1, broadcasts.size());
        assertEquals("Stopped", broadcasts.get(0).getStringExtra(PREFIX + "extra.STATE"));
        // ... unless the request asks to be ignored while stopped.
        service.onStartCommand(new Intent(PREFIX + "audio.action.PAUSE")
                .putExtra(PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED", true), 0, 2);
        host.run();
        // No further state broadcast was sent.
        assertEquals(1, broadcasts.size());
    }

    @Test
    public void soundboardServicePlaysByItsOwnActions() throws IOException {
        SoundboardService soundboard = host.service(SoundboardService.class);
        // Reaches setPlaylist through the binder's service reference, cast to AudioService.
        ServiceBinder<?> binder = (ServiceBinder<?>) soundboard.onBind(new Intent());
        ((AudioService) binder.serviceRef.get()).setPlaylist(playlist("soundboard"));

        command(soundboard, "soundboard.action.PLAY", 1);
        assertPlaying(soundboard, 1);
        advance(1000);
        // Playing the track that is already playing restarts it: a second in, the position goes
        // back to 0.
        command(soundboard, "soundboard.action.PLAY", 1);
        assertPlaying(soundboard, 1);
        assertEquals(0, soundboard.getCurrentPosition());

        // A system broadcast, not a local one, that audio is becoming noisy pauses the soundboard.
        host.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.run();
        assertEquals(PlaybackState.Paused, soundboard.getState());
        // PLAY_IF_PAUSED resumes from that pause and PAUSE_IF_PLAYING pauses again; SKIP and
        // REWIND then step from track 1 to 2 and back.
        command(soundboard, "soundboard.action.PLAY_IF_PAUSED", -1);
        assertPlaying(soundboard, 1);
        command(soundboard, "soundboard.action.PAUSE_IF_PLAYING", -1);
        assertEquals(PlaybackState.Paused, soundboard.getState());
        command(soundboard, "soundboard.action.SKIP", -1);
        assertPlaying(soundboard, 2);
        command(soundboard, "soundboard.action.REWIND", -1);
        assertPlaying(soundboard, 1);
        command(soundboard, "soundboard.action.STOP", -1);
        assertEquals(PlaybackState.Stopped, soundboard.getState());

        String url = "http://127.0.0.1/stream";
        // The stream's media info gives it 60000 ms and no preparation delay, so it plays at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The URL action takes the stream from the intent's data.
        soundboard.onStartCommand(new Intent(PREFIX + "soundboard.action.URL", Uri.parse(url)), 0, 1);
        host.run();
        assertEquals(PlaybackState.Playing, soundboard.getState());
        assertTrue(soundboard.isStreaming());
        // For a stream, the now-playing text is the URL itself.
        assertEquals(url, soundboard.getNowPlayingText());
    }
}
