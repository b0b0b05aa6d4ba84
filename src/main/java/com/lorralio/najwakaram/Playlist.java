package com.lorralio.najwakaram;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio activity, with the position of the current track and the modes that
 * decide which track comes next. A playlist is built from the track arrays (Builder, Expander) or
 * read from the JSON file that the playlist manager writes (FileHandler).
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum UpdateMode {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's press of next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static Random random;

    public String id;
    public String title;
    public String description;
    /** The asset folder that holds the asset tracks; null or empty for the top of the assets. */
    public String folder;
    public Builder.SourceType source;
    public String header;
    public String cursor;
    public String options;
    public String extras;
    public List<AudioItem> items = new ArrayList<>();
    /** The track indices in the order SHUFFLE plays them; made by shuffle(). */
    public List<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode;
    public String activityClassName;
    public PlaybackState playerState = PlaybackState.Stopped;

    /** -1 while no track is current. */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Takes the playlist that the file handler read. The context is not kept, since a playlist
     * outlives the activity that loads it.
     */
    public Playlist(FileHandler fileHandler, Context context) {
        final Playlist read = fileHandler.playlist;
        id = read.id;
        title = read.title;
        description = read.description;
        folder = read.folder;
        source = read.source;
        header = read.header;
        cursor = read.cursor;
        options = read.options;
        extras = read.extras;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        updateMode = read.updateMode;
        activityClassName = read.activityClassName;
        currentIndex = read.currentIndex;
    }

    /**
     * A playlist is expandable, that is loaded, refreshed from the track arrays and saved through
     * the activity's playlist manager, when the manifest declares that manager: the service named
     * after the activity class with "_PlaylistManager" appended. Without it the activity builds its
     * playlist directly.
     */
    static boolean isExpandable(Context context) {
        final Intent intent = new Intent();
        intent.setClassName(context, context.getClass().getName() + "_PlaylistManager");
        return context.getPackageManager().resolveService(intent, 0) != null;
    }

    /**
     * Makes the random source that shuffle() uses, once.
     */
    static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /**
     * Null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * Null while no track is current.
     */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * True when the other list is the same playlist, that is it has the same id, whatever its
     * tracks and modes. False for null.
     */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Puts every track index into shuffleOrder in a new random order.
     */
    public void shuffle() {
        checkInitialized();
        final List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Moves the current index to the next track and returns it.
     * <ul>
     * <li>AUTOMATIC (a track completed) with ONE_TRACK stays on the current index and returns
     * it.</li>
     * <li>After the last track ALL_TRACKS goes on with the first; OFF, and ONE_TRACK on a MANUAL
     * press, return -1 and leave the index.</li>
     * <li>With no current track the first track is next.</li>
     * <li>SHUFFLE takes the tracks in shuffleOrder, which is made anew when it does not cover the
     * tracks.</li>
     * </ul>
     * Returns -1 for an empty list.
     */
    public int next(AdvanceMode mode) {
        if (size() == 0) {
            return -1;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        int position = getPlayPosition() + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = getTrackAt(position);
        return currentIndex;
    }

    /**
     * Moves the current index to the previous track and returns it. Before the first track (or
     * with no current track) ALL_TRACKS goes on with the last; OFF and ONE_TRACK return -1 and
     * leave the index. SHUFFLE walks shuffleOrder backwards. Returns -1 for an empty list.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        int position = getPlayPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = size() - 1;
        }
        currentIndex = getTrackAt(position);
        return currentIndex;
    }

    /**
     * The place of the current track in the play order; -1 when there is no current track.
     */
    private int getPlayPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (shuffleOrder == null || shuffleOrder.size() != size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(currentIndex);
    }

    private int getTrackAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    private static List<AudioItem> makeItems(String[] names, String[] titles,
            String[] descriptions, String[] trackTypes, Expander expander) {
        final List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if (expander != null && expander.isCancelled()) {
                break;
            }
            list.add(new AudioItem(titles[i], descriptions[i], names[i],
                    AudioItem.Type.parse(trackTypes[i])));
        }
        return list;
    }

    /*
     * The playlist file
     */

    private JSONObject toJson() throws JSONException {
        // org.json leaves out a key whose value is null, so a null field reads back as null.
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("folder", folder);
        json.put("source", source != null ? source.name() : null);
        json.put("header", header);
        json.put("cursor", cursor);
        json.put("options", options);
        json.put("extras", extras);
        json.put("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        json.put("updateMode", updateMode != null ? updateMode.name() : null);
        json.put("activityClassName", activityClassName);
        json.put("currentIndex", currentIndex);
        final JSONArray itemArray = new JSONArray();
        if (items != null) {
            for (AudioItem item : items) {
                itemArray.put(item.toJson());
            }
        }
        json.put("items", itemArray);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    /**
     * Throws JSONException for a file without items, and IllegalArgumentException for a mode or
     * type name that is not one of the constants.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.folder = json.optString("folder", null);
        final String sourceName = json.optString("source", null);
        playlist.source = sourceName != null ? Builder.SourceType.valueOf(sourceName) : null;
        playlist.header = json.optString("header", null);
        playlist.cursor = json.optString("cursor", null);
        playlist.options = json.optString("options", null);
        playlist.extras = json.optString("extras", null);
        final String shuffleName = json.optString("shuffleMode", null);
        playlist.shuffleMode = shuffleName != null ? ShuffleMode.valueOf(shuffleName) : null;
        final String repeatName = json.optString("repeatMode", null);
        playlist.repeatMode = repeatName != null ? RepeatMode.valueOf(repeatName) : null;
        final String updateName = json.optString("updateMode", null);
        playlist.updateMode = updateName != null ? UpdateMode.valueOf(updateName) : null;
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.currentIndex = json.optInt("currentIndex", -1);
        final JSONArray itemArray = json.getJSONArray("items");
        for (int i = 0; i < itemArray.length(); i++) {
            playlist.items.add(AudioItem.fromJson(itemArray.getJSONObject(i)));
        }
        final JSONArray orderArray = json.optJSONArray("shuffleOrder");
        if (orderArray != null) {
            playlist.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < orderArray.length(); i++) {
                playlist.shuffleOrder.add(orderArray.getInt(i));
            }
        }
        return playlist;
    }

    /**
     * Reads and writes the playlist file: one JSON object holding the playlist and the time it
     * was written ("timestamp", milliseconds since the epoch), in the app's private files.
     */
    public static class FileHandler {

        public enum State {
            READING, WRITING, DONE, FAILED, CANCELLED
        }

        /** Set from the main thread to CANCELLED while the worker reads or writes. */
        public volatile State state;
        /** When the file was written; read() sets it from the file, write() to the time now. */
        public long timestamp;

        private Playlist playlist;

        /**
         * A handler for reading.
         */
        public FileHandler() {
        }

        /**
         * A handler for writing the given playlist.
         */
        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file from the app's private files. Throws FileNotFoundException when there is
         * no such file and IOException when it cannot be read or holds no playlist; the state is
         * then FAILED. When cancelled meanwhile, the state stays CANCELLED and nothing is taken
         * from the file.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.READING;
            final String text;
            try {
                final InputStream in = context.openFileInput(filename);
                try {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, count);
                    }
                    text = new String(bytes.toByteArray(), UTF_8);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                fail();
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                final JSONObject json = new JSONObject(text);
                final long fileTimestamp = json.getLong("timestamp");
                final Playlist filePlaylist = fromJson(json);
                timestamp = fileTimestamp;
                playlist = filePlaylist;
            } catch (JSONException | IllegalArgumentException e) {
                fail();
                throw new IOException("Not a playlist file: " + filename, e);
            }
            if (!isCancelled()) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist as JSON text in UTF-8, stamped with the time now. The caller opens,
         * closes and sets the state around it.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            try {
                final JSONObject json = playlist.toJson();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        private void fail() {
            if (!isCancelled()) {
                state = State.FAILED;
            }
        }
    }

    /**
     * Builds a playlist, directly from the four track arrays or, without tracks, as the template
     * that the playlist manager expands.
     */
    public static class Builder {

        public enum SourceType {
            RESOURCES
        }

        public String id;
        public SourceType sourceType;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        private List<AudioItem> tracks = new ArrayList<>();

        /**
         * The context is not kept, since a playlist outlives the activity that builds it.
         */
        public Builder(Context context) {
        }

        /**
         * One track for each file name, with the title, description and type at the same
         * position of the other arrays ("asset", "file", "url" or "stream", in any letter case).
         */
        public Builder setTracks(String[] names, String[] titles, String[] descriptions,
                String[] trackTypes) {
            tracks = makeItems(names, titles, descriptions, trackTypes, null);
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = sourceType;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.items = new ArrayList<>(tracks);
            return playlist;
        }
    }

    /**
     * Builds the tracks of a loaded playlist anew from the four track arrays, keeping its id,
     * source, header, cursor, options and extras. cancel() may come from another thread; adding
     * tracks stops at the next track and isCancelled() tells the caller.
     */
    public static class Expander {

        public enum State {
            PENDING, RUNNING, DONE
        }

        public volatile State state = State.PENDING;
        public String header;
        public String cursor;
        public String options;
        public String extras;

        private final String id;
        private final Builder.SourceType source;
        private volatile boolean cancelled;
        private List<AudioItem> tracks = new ArrayList<>();

        public Expander(String id, Builder.SourceType source) {
            this.id = id;
            this.source = source;
        }

        /**
         * Same arrays as Builder.setTracks.
         */
        public Expander addTracks(String[] names, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.RUNNING;
            tracks.addAll(makeItems(names, titles, descriptions, trackTypes, this));
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.source = source;
            playlist.header = header;
            playlist.cursor = cursor;
            playlist.options = options;
            playlist.extras = extras;
            playlist.items = new ArrayList<>(tracks);
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
