package com.lorralio.najwakaram;

/**
 * One entry of an AudioCacheMap: the track filed under fileName (its uri), the path of its
 * cached file, whether that file is stored, and what the cache or the player is doing with it.
 */
public class CacheItem
{
    /**
     * Activity of a cached track. NONE means nothing is going on: not queued, not downloading,
     * not playing. Its name is broadcast in STATUS_CHANGE, so renaming a value changes what
     * receivers see.
     */
    public enum Status
    {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The key the item is filed under in its map, the track's uri.
     */
    public String fileName="";
    /**
     * Where the cached file is, or is being, written. Empty until a download is requested.
     */
    public String path="";
    /**
     * True once the file at path has been downloaded completely.
     */
    public boolean available;
    public Status status=Status.NONE;
    /**
     * Download progress as last reported, not saved to the cache file.
     */
    public int progress;
    /**
     * The playback position kept for the track, in milliseconds.
     */
    public int playbackPosition;

    public CacheItem(String fileName)
    {
        this.fileName=fileName;
    }

    /**
     * A fresh item filed under no name, returned for keys that are not in a map.
     */
    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
