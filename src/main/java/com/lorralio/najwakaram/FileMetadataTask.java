/*
 * Reads the tags of a file path off the main thread and reports them to the receiver on the main
 * thread. doInBackground points a MediaMetadataRetriever at the path and reads it through
 * FileMetadata.read. onPostExecute then calls metadataFailed or metadataReceived.
 */
package com.lorralio.najwakaram;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file, given its path.
 */
final class FileMetadataTask extends MetadataLoader<String, FileMetadata> {

    private final OfflineMetadataReceiver receiver;
    /**
     * Set on the worker thread and read in onPostExecute. Both an unreadable file and a file
     * without tags return null, so this flag is what tells them apart.
     */
    private boolean failed;

    FileMetadataTask(OfflineMetadataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected FileMetadata doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return FileMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The path does not name a readable media file.
            failed = true;
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(FileMetadata result) {
        if (failed) {
            receiver.metadataFailed(this);
        } else {
            receiver.metadataReceived(this, result);
        }
    }
}
