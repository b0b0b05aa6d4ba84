/*
 * Checks Playlist and the manager's load rules without any activity. writeFile and ageFile put a
 * playlist file in app storage and rewrite its JSON timestamp, so load can report whether a file
 * of a given age counts as FRESH or STALE. The file test writes every field, reads the file back
 * through FileHandler into a new Playlist and compares the two. The navigation tests call next and
 * previous one after another, and each result depends on the current index left by the call before
 * it.
 */
package com.lorralio.najwakaram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules the playlist rests on: the manager's age check of the playlist file, the JSON file
 * itself, and next/previous with the repeat and shuffle modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String FILE = "test_playlist.json";
    /**
     * One hour in milliseconds.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Static so the tests can build lists before any instance field is used, which is why it takes
     * the application from RuntimeEnvironment. All three tracks are assets, so the list reaches a
     * built state without files or network.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.id = "list";
        builder.repeatMode = repeatMode;
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        return builder.build();
    }

    private void writeFile(Playlist playlist) throws IOException {
        DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, Context.MODE_PRIVATE));
        // Writing stamps the file with the current time;
        // fileKeepsEveryFieldAndIsStampedWhenWritten checks this.
        new Playlist.FileHandler(playlist).write(out);
        out.close();
    }

    /** Rewrites the file's timestamp to the given age. */
    private void ageFile(long ageMillis) throws Exception {
        // Parses the whole file as JSON and sets "timestamp" to now minus the age. For example,
        // ageFile(23 * HOUR) sets it to now − 82800000, and a negative age dates the file in the
        // future.
        Path path = app.getFileStreamPath(FILE).toPath();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(path), "UTF-8"));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(path, json.toString().getBytes("UTF-8"));
    }

    private PlaylistStatus load(Audio584399_PlaylistManager manager, long maxAgeMillis) {
        Intent intent = new Intent(Audio584399_PlaylistManager.ACTION_LOAD);
        intent.putExtra(Audio584399_PlaylistManager.EXTRA_FILENAME, FILE);
        intent.putExtra(Audio584399_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        manager.onHandleIntent(intent);
        return Audio584399_PlaylistManager.readStatus(app);
    }

    @Test
    public void loadAcceptsOnlyFilesYoungerThanTheMaxAge() throws Exception {
        // The service is only created, not started; each load calls onHandleIntent directly on the
        // test thread, so the status is ready as soon as the call returns.
        Audio584399_PlaylistManager manager =
                Robolectric.buildService(Audio584399_PlaylistManager.class).create().get();
        long day = Audio584399_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS;
        writeFile(threeTracks(Playlist.RepeatMode.OFF));

        // With a 24-hour limit, a file 23 hours old is FRESH and one 25 hours old is STALE. A file
        // dated an hour in the future also counts as STALE, and a limit of 0 accepts even a file
        // 1000 hours old.
        ageFile(23 * HOUR);
        assertEquals(PlaylistStatus.FRESH, load(manager, day));
        ageFile(25 * HOUR);
        assertEquals(PlaylistStatus.STALE, load(manager, day));
        ageFile(-HOUR);
        assertEquals("a file dated in the future", PlaylistStatus.STALE, load(manager, day));
        ageFile(1000 * HOUR);
        assertEquals("max age 0 skips the check", PlaylistStatus.FRESH, load(manager, 0L));
    }

    @Test
    public void fileKeepsEveryFieldAndIsStampedWhenWritten() throws Exception {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "list";
        builder.sourceType = Playlist.Builder.SourceType.RESOURCES;
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        builder.activityClassName = "Activity";
        // Track types are read in any letter case.
        builder.setTracks(new String[]{"/sdcard/b.mp3", "http://h/live"}, new String[]{"B", "Live"},
                new String[]{"two", "four"}, new String[]{"FILE", "Stream"});
        Playlist playlist = builder.build();
        playlist.title = "Title";
        playlist.description = "Description";
        playlist.folder = "sounds";
        playlist.header = "header";
        playlist.cursor = "cursor";
        playlist.options = "options";
        playlist.extras = "extras";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).year = "1999";
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        playlist.setCurrentIndex(1);

        long before = System.currentTimeMillis();
        writeFile(playlist);
        long after = System.currentTimeMillis();
        Playlist.FileHandler file = new Playlist.FileHandler();
        file.read(app, FILE);
        Playlist read = new Playlist(file, app);

        // A timestamp that falls between the clock readings taken just before and after the write
        // shows it was set when the file was written.
        assertTrue(file.timestamp >= before && file.timestamp <= after);
        assertEquals(Playlist.FileHandler.State.DONE, file.state);
        // All fields are compared as a single list, so one failure shows every mismatch at once.
        // The last entry checks that the type given as "Stream" is read back as STREAM.
        assertEquals(Arrays.<Object>asList("list", "Title", "Description", "sounds", "header", "cursor",
                "options", "extras", "Activity", Playlist.Builder.SourceType.RESOURCES,
                Playlist.UpdateMode.AUTOMATIC, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK,
                Arrays.asList(1, 0), 1, AudioItem.Type.STREAM),
                Arrays.<Object>asList(read.id, read.title, read.description, read.folder, read.header,
                        read.cursor, read.options, read.extras, read.activityClassName, read.source,
                        read.updateMode, read.shuffleMode, read.repeatMode, read.shuffleOrder,
                        read.getCurrentIndex(), read.getItem(1).type));
        // Tracks are compared by equals, which covers the album, artist and year set on track 1.
        assertEquals(playlist.items, read.items);

        // A file that holds no playlist fails the read.
        Files.write(app.getFileStreamPath(FILE).toPath(), "{\"timestamp\": 1}".getBytes("UTF-8"));
        Playlist.FileHandler broken = new Playlist.FileHandler();
        try {
            broken.read(app, FILE);
            // Reached only if the read returns normally.
            fail();
        } catch (IOException expected) {
            assertEquals(Playlist.FileHandler.State.FAILED, broken.state);
        }
    }

    @Test
    public void nextAndPreviousStopOrWrapAtTheEndsByRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        // With no current track, a manual next starts at index 0.
        assertEquals("no current track: the first is next", 0, off.next(Playlist.AdvanceMode.MANUAL));
        off.setCurrentIndex(2);
        // With repeat OFF, next at the last track returns -1 and leaves the index at 2; previous
        // at the first track also returns -1 and leaves it at 0.
        assertEquals(-1, off.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        assertEquals(-1, off.previous());
        assertEquals(0, off.getCurrentIndex());

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: next from 2 goes to 0, previous from 0 goes to 2, and
        // previous again goes to 1.
        assertEquals(0, all.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, all.previous());
        assertEquals(1, all.previous());

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // With ONE_TRACK, only an automatic advance repeats the track. A manual next from 1 goes
        // to 2, the next manual one at the end returns -1 without wrapping, and previous from 2
        // returns 1.
        assertEquals("a finished track repeats", 1, one.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals("a press moves on", 2, one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(-1, one.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, one.previous());
    }

    @Test
    public void shuffleWalksTheShuffleOrder() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        // With order [2, 0, 1], next follows the order rather than the indexes: 2, 0, 1, and then
        // -1 at its end under OFF. Previous walks back 0, 2 and returns -1 at its start. Under
        // ALL_TRACKS, previous from 2 wraps to the order's last entry, 1, and next from 1 wraps to
        // its first entry, 2.
        assertEquals(2, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.previous());
        assertEquals(2, playlist.previous());
        assertEquals(-1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(1, playlist.previous());
        assertEquals(2, playlist.next(Playlist.AdvanceMode.MANUAL));

        // An order that does not cover the tracks is made anew; it visits every track once.
        playlist.shuffleOrder = null;
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Clears the current track so that the first next starts at the beginning of the new
        // order.
        playlist.setCurrentIndex(-1);
        List<Integer> visited = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            visited.add(playlist.next(Playlist.AdvanceMode.MANUAL));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(visited));
        // The generated order is the sequence of indexes next returned, and once it is used up a
        // fourth next returns -1.
        assertEquals(visited, playlist.shuffleOrder);
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.MANUAL));
    }
}
