package com.lorralio.najwakaram;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist. The uri is an asset name, a file path, a downloadable URL or a stream
 * URL, as the type says. Album, artist and year stay empty unless metadata fills them in.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the track comes from, named in the track types array as "asset", "file", "url" or
     * "stream".
     */
    public enum Type {
        ASSET, FILE, URL, STREAM;

        /**
         * Only a stream is played while it is received; the other types are complete files.
         */
        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Reads a name from the track types array, in any letter case. valueOf throws for any
         * other name.
         */
        static Type parse(String name) {
            return valueOf(name.toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The one shared item that stands for no track: every field is null.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only URL tracks can be downloaded into the cache; a stream has no end to download.
     */
    public boolean isDownloadable() {
        return type == Type.URL;
    }

    /**
     * URL and stream tracks have an address that means something outside this app; asset and file
     * tracks do not.
     */
    public boolean hasShareableUri() {
        return type == Type.URL || type == Type.STREAM;
    }

    /**
     * The form in which two URIs are compared: without surrounding blanks and without a "file://"
     * prefix, so a local file named by URI and by path is the same track. Letter case is kept;
     * callers compare ignoring it. Null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String normalized = uri.trim();
        if (normalized.regionMatches(true, 0, "file://", 0, 7)) {
            normalized = normalized.substring(7);
        }
        return normalized;
    }

    /**
     * True when both items name the same track, by their normalized URIs ignoring letter case.
     * False when either item or either URI is null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null || a.uri == null || b.uri == null) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /*
     * The playlist file
     */

    JSONObject toJson() throws JSONException {
        // org.json leaves out a key whose value is null, so a null field reads back as null.
        final JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("description", description);
        json.put("uri", uri);
        json.put("album", album);
        json.put("artist", artist);
        json.put("year", year);
        json.put("type", type != null ? type.name() : null);
        return json;
    }

    /**
     * Throws IllegalArgumentException for a type name that is not a Type.
     */
    static AudioItem fromJson(JSONObject json) {
        final String typeName = json.optString("type", null);
        final AudioItem item = new AudioItem(json.optString("title", null),
                json.optString("description", null), json.optString("uri", null),
                typeName != null ? Type.valueOf(typeName) : null);
        item.album = json.optString("album", null);
        item.artist = json.optString("artist", null);
        item.year = json.optString("year", null);
        return item;
    }

    /*
     * Object
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{title, description, uri, album, artist, year, type});
    }

    /*
     * Parcelable
     */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            final String title = source.readString();
            final String description = source.readString();
            final String uri = source.readString();
            final String album = source.readString();
            final String artist = source.readString();
            final String year = source.readString();
            final String typeName = source.readString();
            final AudioItem item = new AudioItem(title, description, uri,
                    typeName != null ? Type.valueOf(typeName) : null);
            item.album = album;
            item.artist = artist;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
