/*
 * Tests that picking "Track info" in the track context menu fetches tags for asset, file and
 * stream tracks and shows them in managed dialog 2, while dialog 3 is the spinner shown during the
 * fetch. Stream status comes from a local HTTP server that answers /7.html with the `page` field,
 * first blocking on the `answer` latch so a test can hold the fetch open across a rotation. setUp
 * starts that server and routes asset descriptors to one retriever source, then builds the
 * activity and runs the Host; tearDown destroys the Host and stops the server. Each test mutates a
 * playlist item in place, calls selectTrackInfo, then awaitInfoDialog pumps the main looper until
 * the activity's pendingTask clears.
 */
package com.lorralio.najwakaram;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The track context menu's "Track info". Streams are served by a SHOUTCAST-like server
 * on 127.0.0.1; asset and file tags come from the MediaMetadataRetriever shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final String EOL = System.getProperty("line.separator");
    /**
     * The stream title the tests expect: the item's title, a blank line, then the song from the
     * status page, keeping the comma inside the song name.
     */
    private static final String SONG_TITLE = "Track One" + EOL + EOL + "Song, With Comma";
    /**
     * Metadata added to this source applies to any asset track, because setUp maps every asset
     * descriptor to "asset".
     */
    private static final DataSource ASSET = DataSource.toDataSource("asset");

    /**
     * Counts every request that reaches the handler, including ones still held at the latch.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * The fields, as the stream test reads them: 5 current listeners, 1 online status, 9 peak, 32
     * max, 4 the second current-listener figure, 128 bitrate, and everything after, commas
     * included, the song. Volatile because pool threads read it while the test thread swaps it.
     */
    private volatile String page = "<html><body>5,1,9,32,4,128,Song, With Comma</body></html>";
    /**
     * Count 0 lets every request answer at once; a test installs a count-1 latch to hold the
     * response until it counts down.
     */
    private volatile CountDownLatch answer = new CountDownLatch(0);
    private HttpServer server;
    private Host host;
    private ActivityController<Audio584399> controller;
    private Audio584399 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; streamTrack reads it back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A held handler waits on its own pool thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            try {
                // The await result is ignored, so after 10 seconds the page is sent even if the
                // latch never opened.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = page.getBytes("UTF-8");
            // A length of -1 sends no body, so an empty page becomes a 404 without content.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Every asset descriptor is one data source for the retriever shadow.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        host = new Host();
        // Playback and cache play no part here.
        shadowOf(host.app).declareActionUnbindable("com.lorralio.najwakaram.audio.action.START");
        shadowOf(host.app).declareActionUnbindable("com.lorralio.najwakaram.AudioCache.action.START");
        controller = Robolectric.buildActivity(Audio584399.class).setup();
        activity = controller.get();
        host.run();
    }

    @After
    public void tearDown() {
        host.destroy();
        server.stop(0);
    }

    private AudioItem track(int position) {
        return ((AudioListAdapter) activity.recyclerView.getAdapter()).playlist.getItem(position);
    }

    private AudioItem streamTrack() {
        AudioItem track = track(0);
        track.type = AudioItem.Type.STREAM;
        // Only /7.html is served, so the status request has to be made from this URI's host and
        // port and not from its path.
        track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        return track;
    }

    private void selectTrackInfo(int position) {
        // The item id carries the track position, and group 6 is the group these tests use for
        // track info.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    /**
     * Picks "Track info" for the track; the track info dialog once the fetch has answered.
     */
    private Dialog trackInfo(int position) throws InterruptedException {
        selectTrackInfo(position);
        return awaitInfoDialog();
    }

    private Dialog awaitInfoDialog() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, running posted main-thread work until the
        // fetch task clears.
        for (int i = 0; i < 1000 && activity.pendingTask != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle runs work posted just as the task cleared, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return infoDialog();
    }

    /**
     * Robolectric's removeDialog forgets a dialog without dismissing it, so the managed dialogs
     * are looked up by id: 2 is the track info, 3 the spinner, which must be gone.
     */
    private Dialog infoDialog() {
        assertNull(shadowOf(activity).getDialogById(3));
        return shadowOf(activity).getDialogById(2);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void assertShown(Dialog dialog, boolean shown, int... ids) {
        for (int id : ids) {
            // Not shown means GONE, so an INVISIBLE row fails the check.
            assertEquals(shown ? View.VISIBLE : View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void assetTrackShowsTheTagsOfItsFile() throws Exception {
        addMetadata(ASSET, METADATA_KEY_TITLE, "Tag Title");
        addMetadata(ASSET, METADATA_KEY_ARTIST, "Tag Artist");
        addMetadata(ASSET, METADATA_KEY_ALBUM, "Tag Album");
        addMetadata(ASSET, METADATA_KEY_YEAR, "2001");

        Dialog dialog = trackInfo(0);

        assertEquals("Tag Title", text(dialog, R.id.title_text));
        assertEquals("Tag Artist", text(dialog, R.id.artist_text));
        assertEquals("Tag Album", text(dialog, R.id.album_text));
        assertEquals("2001", text(dialog, R.id.year_text));
        assertEquals("The first track", text(dialog, R.id.description_text));
        // Non-stream tracks hide the SHOUTCAST heading, line and text.
        assertShown(dialog, false, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text);

        // Rotated while the spinner shows, before the new screen's playlist has loaded.
        selectTrackInfo(0);
        controller.recreate();
        activity = controller.get();
        // The restored activity's result must land in its own dialog 2, even though the playlist
        // was replaced.
        activity.showDialog(3);
        assertEquals("Tag Title", text(awaitInfoDialog(), R.id.title_text));
    }

    @Test
    public void fileTrackShowsItsTagsAndEmptyOnesAreHidden() throws Exception {
        AudioItem track = track(1);
        track.type = AudioItem.Type.FILE;
        // A real temporary file, so the path exists; its tags are keyed by that path.
        track.uri = File.createTempFile("song", ".mp3").getAbsolutePath();
        addMetadata(track.uri, METADATA_KEY_ARTIST, "File Artist");

        Dialog dialog = trackInfo(1);

        // No title tag: the item's title.
        assertEquals("Track Two", text(dialog, R.id.title_text));
        assertEquals("File Artist", text(dialog, R.id.artist_text));
        assertShown(dialog, true, R.id.artist_heading, R.id.artist_line, R.id.artist_text);
        // An empty tag hides its heading, line and text together.
        assertShown(dialog, false, R.id.album_heading, R.id.album_line, R.id.album_text,
                R.id.year_heading, R.id.year_line, R.id.year_text);
        assertEquals("The second track", text(dialog, R.id.description_text));

        // An asset without tags: the item's own info. Robolectric prepares a managed dialog only
        // when it creates it, so the shown one is dropped first.
        activity.removeDialog(2);
        // No tags were added to the asset source in this test, so the retriever gives none.
        dialog = trackInfo(2);
        assertEquals("Track Three", text(dialog, R.id.title_text));
        assertShown(dialog, false, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text);
        assertEquals("The third track", text(dialog, R.id.description_text));
    }

    @Test
    public void streamShowsTheSongAndStatusFromItsServersStatusPage() throws Exception {
        streamTrack();

        Dialog dialog = trackInfo(0);

        assertEquals(SONG_TITLE, text(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online)
                        + EOL + activity.getString(R.string.metadata_current_listeners, 5, 4)
                        + EOL + activity.getString(R.string.metadata_peak_listeners, 9)
                        + EOL + activity.getString(R.string.metadata_max_listeners, 32)
                        + EOL + activity.getString(R.string.metadata_bitrate, 128),
                text(dialog, R.id.shoutcast_text));
        assertShown(dialog, false, R.id.artist_text, R.id.album_text, R.id.year_text);
    }

    @Test
    public void badStatusPageIsRememberedAndTheNextRequestShowsTheItemAtOnce() throws Exception {
        AudioItem track = streamTrack();
        String good = page;
        // A short page, a count that is not a number, no page.
        for (String bad : new String[]{"<body>1,1,5</body>", "<body>1,x,5,32,1,128,Song</body>", ""}) {
            page = bad;
            // Cleared each round so each bad page has to set it again.
            activity.lastBadHtml = null;
            assertNull(bad, trackInfo(0));
            assertEquals(track.uri, activity.lastBadHtml);
        }
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        page = good;
        Dialog dialog = trackInfo(0);

        // Three, not four: the remembered bad URI skips the server and shows the item's own title
        // at once.
        assertEquals(3, requests.get());
        assertEquals("Track One", text(dialog, R.id.title_text));
        assertShown(dialog, false, R.id.shoutcast_text);
    }

    @Test
    public void trackWithoutReadableMetadataClosesTheSpinnerWithTheToast() throws Exception {
        track(0).uri = "missing.wav";
        assertNull(trackInfo(0));
        assertEquals(1, ShadowToast.shownToastCount());

        // Makes the retriever throw for any asset track, here track 1.
        ShadowMediaMetadataRetriever.addException(ASSET, new IllegalArgumentException("not audio"));
        assertNull(trackInfo(1));
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBringsTheDialogBackWithItsFieldsAndScroll() throws Exception {
        // Eighty lines of text, so the scroll view has room to scroll 40 px.
        streamTrack().description = new String(new char[80]).replace("\0", "Line" + EOL);
        // Holds the server's answer so the rotation happens mid-fetch.
        answer = new CountDownLatch(1);
        selectTrackInfo(0);

        // Rotated while the page is fetched. Robolectric does not restore managed dialogs, so
        // the test shows the one that was showing, as the framework does.
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        // Released only after recreate, so the result must reach the new activity.
        answer.countDown();
        Dialog dialog = awaitInfoDialog();
        assertEquals(SONG_TITLE, text(dialog, R.id.title_text));
        dialog.findViewById(R.id.scrollview).scrollTo(0, 40);

        // Rotated while the dialog shows.
        controller.recreate();
        activity = controller.get();
        // Restoring dialog 2 by hand must bring back both its fields and the scroll offset.
        activity.showDialog(2);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = infoDialog();
        assertEquals(SONG_TITLE, text(dialog, R.id.title_text));
        assertEquals(40, dialog.findViewById(R.id.scrollview).getScrollY());
    }
}
