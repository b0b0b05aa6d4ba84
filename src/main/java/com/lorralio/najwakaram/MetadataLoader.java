package com.lorralio.najwakaram;

import android.os.AsyncTask;

/**
 * A track-info fetch. The metadata is read on a background thread and handed to the task's
 * receiver on the main thread; a cancelled task hands over nothing. Audio584399 keeps the
 * running one in pendingTask so it can cancel it.
 */
abstract class MetadataLoader<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the status page of a stream's server.
     */
    interface MetadataReceiver {
        /**
         * The page was fetched and parsed.
         */
        void metadataReceived(MetadataLoader task, StreamMetadata result);

        /**
         * The page for the stream at streamUrl could not be fetched (-1) or parsed (-3).
         */
        void onPageError(String streamUrl, int errorCode);
    }

    /**
     * Receives the tags of an asset or a file.
     */
    interface OfflineMetadataReceiver {
        /**
         * The source was read; result is null when it holds no tags.
         */
        void metadataReceived(MetadataLoader task, FileMetadata result);

        /**
         * The source could not be read.
         */
        void metadataFailed(MetadataLoader task);
    }
}
