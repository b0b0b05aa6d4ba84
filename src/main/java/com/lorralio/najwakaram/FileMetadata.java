package com.lorralio.najwakaram;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio asset or file. Each is null when the source does not hold it.
 */
final class FileMetadata {

    final String title;
    final String artist;
    final String album;
    final String year;

    FileMetadata(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the tags from a retriever whose data source is set. Null when the source holds none
     * of the four.
     */
    static FileMetadata read(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (title == null && artist == null && album == null && year == null) {
            return null;
        }
        return new FileMetadata(title, artist, album, year);
    }
}
