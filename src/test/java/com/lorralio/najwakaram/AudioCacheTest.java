/*
 * Tests the audio cache by sending intents to its services and calling their methods, with
 * downloads served by a local HTTP server whose reply depends on the path. A recorder collects the
 * local broadcasts of the cache, loader and downloader, and the tests check their order and
 * extras; host.run is called after each step so queued work ends before the asserts. The cases
 * cover stored bytes, saved and loaded map files, refused responses, cancelling, merging an old
 * map, the screen's context menu and the sync of entries to files.
 */
package com.lorralio.najwakaram;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache through its services' intents, downloading from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of the extra keys the services read and write; each key is this plus a name such as
     * FROM_URI or FILENAME.
     */
    private static final String EXTRA = "com.lorralio.najwakaram.extra.";
    /**
     * The body sent for every path that is not missing; 20000 bytes, so file contents and progress
     * totals are compared with it.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Host host = new Host();
    private final List<Intent> seen = new ArrayList<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private HttpServer server;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seen.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // The array is static, so it is refilled in each setUp; every byte is 7.
        Arrays.fill(AUDIO, (byte) 7);
        // /missing* answers 404, *.html is typed text/html, /slow* stalls after its first half.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Port 0 lets the system pick a free port, which url reads back; one handler answers every
        // path.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            exchange.getResponseHeaders().set("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean missing = path.startsWith("/missing");
            // A 404 goes out with length -1, which means no body; every other path declares the
            // full 20000 bytes, so the client knows the total.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // The slow path flushes 100 bytes, opens the latch and sleeps a second before the
                // rest, so a cancel can reach a download that is certainly running.
                if (path.startsWith("/slow")) {
                    body.write(AUDIO, 0, 100);
                    body.flush();
                    slowRequested.countDown();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // The handler can only throw IOException, so the interrupt is wrapped in
                        // one.
                        throw new IOException(e);
                    }
                    body.write(AUDIO, 100, AUDIO.length - 100);
                } else if (!missing) {
                    body.write(AUDIO);
                }
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // Only these actions reach the recorder; broadcasts with any other action are not kept in
        // seen.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR",
                "DELETED", "SAVED", "LOADED"}) {
            filter.addAction("com.lorralio.najwakaram.AudioCache.broadcast." + action);
        }
        filter.addAction("com.lorralio.najwakaram.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.lorralio.najwakaram.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.lorralio.najwakaram.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        // An intent that carries the DEFAULT category matches only if the filter lists it too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(recorder, filter);
        // FileDeleteTask and CacheSyncTask run at once, so host.run sees their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // External storage reads as mounted for every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.destroy();
        // The map registry is static, so it would outlive the test.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String uri) {
        // An explicit intent for AudioCacheService whose action is the prefix plus the given name,
        // with the uri as FROM_URI; a null uri is put in as a null extra.
        return new Intent("com.lorralio.najwakaram.AudioCache.action." + action, null, host.app,
                AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : seen) {
            // Keeps what follows the last dot, so each full action reads as DOWNLOADED, PROGRESS
            // and so on.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private List<Intent> seen(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : seen) {
            // Matching with the dot keeps ERROR from matching an action whose last word only ends
            // in those letters.
            if (intent.getAction().endsWith("." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    private AudioCacheMap readCacheFile(String name) throws IOException {
        // Reads a saved map file from the app's private files with AudioCacheMap.read, the reader
        // the cache uses.
        try (DataInputStream in = new DataInputStream(host.app.openFileInput(name))) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadIntentStoresTrackSavesCurrentFileAndAutoplays() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCacheFile("download.dat", false);
        // Lets the work started by setCacheFile finish; clearing seen afterwards keeps only the
        // broadcasts of the download.
        host.run();
        seen.clear();
        String uri = url("/a.mp3");
        // The autoplay target is a broadcast PendingIntent, whose sending the last assert checks.
        host.app.startService(cacheIntent("DOWNLOAD", uri).putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0)));
        host.run();

        List<String> actions = actions();
        // Besides DOWNLOADING and PROGRESS, the download report has to come before the save of the
        // map.
        assertTrue(actions.toString(), actions.containsAll(Arrays.asList("DOWNLOADING", "PROGRESS"))
                && actions.indexOf("DOWNLOADED") < actions.indexOf("SAVED"));
        // The last PROGRESS carries the final count, which equals the total of 20000 bytes.
        Intent progress = seen("PROGRESS").get(seen("PROGRESS").size() - 1);
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // The map written to download.dat already lists the uri as stored, so the save came after
        // the download.
        assertTrue(readCacheFile("download.dat").isStored(uri));
        // Local broadcasts do not pass through the Context, so the first broadcast recorded here
        // is the autoplay intent.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteIntentRemovesFileAndEntry() {
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = url("/a.mp3");
        service.downloadUri(uri);
        host.run();
        // The path is taken after the download ends, and the file must exist before the delete is
        // sent.
        File file = new File(service.getFilePath(uri));
        assertTrue(file.exists());

        // A DELETE intent removes both the file and the map entry, and DELETED names the uri.
        host.app.startService(cacheIntent("DELETE", uri));
        host.run();
        assertFalse(file.exists());
        assertFalse(service.isStored(uri));
        assertEquals(uri, seen("DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));

        // The service is destroyed before the deletion reports back.
        String other = url("/b.mp3");
        service.downloadUri(other);
        host.run();
        File otherFile = new File(service.getFilePath(other));
        service.deleteCachedFile(other);
        // onDestroy is called directly, after the delete was asked for but before host.run; the
        // file is still removed and the second DELETED still arrives.
        service.onDestroy();
        host.run();
        assertFalse(otherFile.exists());
        assertEquals(other, seen("DELETED").get(1).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void savedCacheLoadsIntoLaterServiceAndMissingFileIsAnError() {
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = url("/a.mp3");
        service.downloadUri(uri);
        host.run();
        host.app.startService(cacheIntent("SAVE_CACHE", null).putExtra(EXTRA + "FILENAME", "saved.dat"));
        host.run();
        assertEquals("saved.dat", seen("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // A new process starts with no map in memory.
        AudioCacheService.putCacheMap("saved.dat", null);
        // The registry was just cleared, so setCacheFile on this new instance has to read
        // saved.dat; the single LOADED confirms it.
        AudioCacheService later = Robolectric.buildService(AudioCacheService.class).create().get();
        later.setCacheFile("saved.dat", false);
        host.run();
        assertEquals(1, seen("LOADED").size());
        assertTrue(later.isStored(uri));
        // The loaded entry keeps the file path the first service stored.
        assertEquals(service.getFilePath(uri), later.getFilePath(uri));
        later.onDestroy();

        // Loading a file that was never written sends one ERROR along with a FILE_NOT_FOUND that
        // names the file.
        host.app.startService(cacheIntent("LOAD_CACHE", null).putExtra(EXTRA + "FILENAME", "none.dat"));
        host.run();
        assertEquals(1, seen("ERROR").size());
        List<Intent> notFound = seen("FILE_NOT_FOUND");
        // The last FILE_NOT_FOUND is taken, since others may have been sent earlier in the test.
        assertEquals("none.dat", notFound.get(notFound.size() - 1).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void storedFileIsAlreadyInCacheUntilItGoesMissing() {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCacheFile("again.dat", false);
        String uri = url("/a.mp3");
        service.downloadUri(uri);
        host.run();
        // The same uri, once stored, gives ALREADY_IN_CACHE and no new request, so the server saw
        // one request.
        service.downloadUri(uri);
        host.run();
        assertEquals(uri, seen("ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, requests.size());

        // Once the file is deleted behind the cache, the entry no longer counts as stored and the
        // next call downloads again, making two requests.
        assertTrue(new File(service.getFilePath(uri)).delete());
        service.downloadUri(uri);
        host.run();
        assertEquals(2, requests.size());
        assertTrue(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void htmlResponseAndHttpErrorAreRefused() {
        AudioCacheService service = host.service(AudioCacheService.class);
        String page = url("/page.html");
        String missing = url("/missing.mp3");
        // Both are queued before a single run, and their ERRORs come back in the same order.
        service.downloadUri(page);
        service.downloadUri(missing);
        host.run();
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(service.isStored(missing));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(missing).status);
        List<Intent> errors = seen("ERROR");
        assertEquals(2, errors.size());
        // The HTML page is refused by its content type and the missing file by its 404 status.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void cacheIsSavedOnceWhenLastActiveDownloadEnds() {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCacheFile("count.dat", false);
        host.run();
        service.downloadUri(url("/a.mp3"));
        service.downloadUri(url("/b.mp3"));
        // Both start intents are taken and passed to onStartCommand one at a time, with start ids
        // 1 and 2, so the first download ends while the second has not begun.
        Intent first = shadowOf(host.app).getNextStartedService();
        Intent second = shadowOf(host.app).getNextStartedService();
        host.service(FileDownloader.class).onStartCommand(first, 0, 1);
        host.run();
        // With one download still to run nothing is saved yet; the one SAVED comes after the last
        // ends.
        assertEquals(0, seen("SAVED").size());
        host.service(FileDownloader.class).onStartCommand(second, 0, 2);
        host.run();
        assertEquals(1, seen("SAVED").size());
    }

    @Test
    public void downloadEndingAfterCacheFileChangedIsWrittenToItsOwnFile() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCacheFile("first.dat", false);
        String uri = url("/a.mp3");
        service.downloadUri(uri);
        // The cache file changes before the download ends; the finished entry is written to
        // first.dat, and the service, now on second.dat, does not list it.
        service.setCacheFile("second.dat", false);
        host.run();
        assertTrue(readCacheFile("first.dat").isStored(uri));
        assertFalse(service.isStored(uri));
    }

    @Test
    public void runningDownloadIsCancelled() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        String uri = url("/slow.mp3");
        service.downloadUri(uri);
        FileDownloader downloader = host.service(FileDownloader.class);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits up to 10 seconds for the first 100 bytes to be sent, so the cancel arrives
        // mid-transfer.
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // The cancel names the same uri and carries the current time as TIMESTAMP.
        downloader.onStartCommand(new Intent("com.lorralio.najwakaram.FileDownloader.action.CANCEL",
                null, host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        host.run();
        // One CANCELLED, the item's status set to CANCELLED, and no file at the cache path.
        assertEquals(1, seen("CANCELLED").size());
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void mergeAndDeleteKeepsEntriesOfBothMaps() throws Exception {
        AudioCacheService service = host.service(AudioCacheService.class);
        service.setCacheFile("merged.dat", false);
        // The current map holds current and both as queued, neither one stored.
        service.setStatus("current", CacheItem.Status.QUEUED);
        service.setStatus("both", CacheItem.Status.QUEUED);
        // The old map has old and both flagged as stored, and is written to old.dat in the map
        // file format.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag("old", true);
        old.setFlag("both", true);
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput("old.dat", 0))) {
            old.write(out);
        }
        // MERGE_AND_DELETE merges old.dat into the current map and then deletes the file.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.dat").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(service.hasItem("current"));
        assertTrue(service.isStored("old"));
        // Only the old entry was stored, so it wins.
        assertTrue(service.isStored("both"));
        assertFalse(host.app.getFileStreamPath("old.dat").exists());
        // After the delete the file name counts as not found.
        assertTrue(AudioCacheService.wasNotFound(service, "old.dat"));
    }

    /**
     * Binds the services, builds the launcher activity through setup and runs the host, as
     * AppStart does; the caller ends the returned controller.
     */
    private ActivityController<Audio584399> startScreen() {
        host.bindScreenServices();
        ActivityController<Audio584399> controller = Robolectric.buildActivity(Audio584399.class,
                host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())).setup();
        host.run();
        return controller;
    }

    /**
     * The group id chooses the menu command and the item id is the track's position in the
     * playlist.
     */
    private void select(Audio584399 activity, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void screenBindsCacheAndTrackMenuReachesIt() {
        ActivityController<Audio584399> controller = startScreen();
        Audio584399 activity = controller.get();
        AudioCacheService service = host.service(AudioCacheService.class);
        // The bound service works on audio_cache.dat, and the try at merging the screen's own file
        // found none.
        assertEquals("audio_cache.dat", service.currentFile);
        // The merge of the screen's own cache file was tried; it had none.
        assertTrue(AudioCacheService.wasNotFound(service, "Audio584399_cache.dat"));

        Playlist playlist = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).playlist;
        String uri = url("/menu.mp3");
        // A URL item added at the end, so its position is size minus one.
        playlist.items.add(new AudioItem("Web", "", uri, AudioItem.Type.URL));
        int position = playlist.size() - 1;
        select(activity, 12, position); // MENU_CACHE
        select(activity, 13, position); // MENU_CACHE_CANCEL
        Intent download = shadowOf(host.app).getNextStartedService();
        Intent cancel = shadowOf(host.app).getNextStartedService();
        // The cancel is taken while the download is still queued.
        host.service(FileDownloader.class).onStartCommand(cancel, 0, 1);
        host.service(FileDownloader.class).onStartCommand(download, 0, 2);
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);

        // Caching again after the cancel does store the track.
        select(activity, 12, position);
        host.run();
        assertTrue(service.isStored(uri));
        // Set in the map directly so the reset has a nonzero position, 5000, to clear back to 0.
        service.cacheMap.getItem(uri).playbackPosition = 5000;
        select(activity, 18, position); // MENU_CACHE_RESET
        assertEquals(0, service.getCacheItem(uri).playbackPosition);
        select(activity, 19, position); // MENU_CACHE_DELETE
        host.run();
        assertFalse(service.isStored(uri));

        select(activity, 11, position); // MENU_PLAY_AND_DOWNLOAD
        // The bound cache service's download starts the downloader itself.
        Intent playAndDownload = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), playAndDownload.getComponent().getClassName());
        assertEquals(uri, playAndDownload.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(playAndDownload.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The saved intent is the PLAY action with the item's position as TRACK_INDEX.
        PendingIntent autoplay = playAndDownload.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        Intent play = shadowOf(autoplay).getSavedIntent();
        assertEquals("com.lorralio.najwakaram.audio.action.PLAY", play.getAction());
        assertEquals(position, play.getIntExtra(EXTRA + "TRACK_INDEX", -1));

        // After pause and stop the screen holds no bound service connection.
        controller.pause().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.destroy();
    }

    @Test
    public void cacheSyncMatchesEntriesToTheirFiles() throws Exception {
        // track1 is flagged with a path to a file that was never written; track2 is DOWNLOADED
        // with a path to a real 20000-byte file.
        File kept = new File(host.app.getFilesDir(), "kept.wav");
        Files.write(kept.toPath(), AUDIO);
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setFlag("track1.wav", true);
        shared.setPath("track1.wav", new File(host.app.getFilesDir(), "gone.wav").getPath());
        shared.setStatus("track2.wav", CacheItem.Status.DOWNLOADED);
        shared.setPath("track2.wav", kept.getPath());
        // The map is put in the static registry under the screen's file name, so the screen starts
        // with it already in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", shared);

        ActivityController<Audio584399> controller = startScreen();
        AudioCacheService service = host.service(AudioCacheService.class);
        // The sync that runs when the screen starts drops the entry with a missing file and keeps
        // the one whose file exists.
        assertFalse(service.isStored("track1.wav"));
        assertTrue(service.isStored("track2.wav"));
        controller.pause().stop().destroy();
    }
}
