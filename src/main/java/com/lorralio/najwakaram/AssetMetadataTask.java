/*
 * doInBackground points a MediaMetadataRetriever at the asset's bytes and builds a FileMetadata
 * from them, and onPostExecute then hands the receiver either that result or a failure. The choice
 * rests on the failed flag that doInBackground sets, so onPostExecute depends on running after it.
 */
package com.lorralio.najwakaram;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio asset, given its open file descriptor, which the task closes.
 */
final class AssetMetadataTask extends MetadataLoader<AssetFileDescriptor, FileMetadata> {

    private final OfflineMetadataReceiver receiver;
    /**
     * Marks a failure apart from the result, so the receiver is never handed a result that only
     * stands for an error.
     */
    private boolean failed;

    AssetMetadataTask(OfflineMetadataReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected FileMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's bytes, since an asset
            // descriptor can point into a larger file.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            return FileMetadata.read(retriever);
        } catch (RuntimeException e) {
            // The asset is not a readable media file.
            failed = true;
            return null;
        } finally {
            // Release and close run on success and failure alike; an IOException from close is
            // only printed.
            try {
                retriever.release();
                descriptor.close();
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
