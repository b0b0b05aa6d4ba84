package com.lorralio.najwakaram;

final class StreamTrackInfoReceiver implements MetadataLoader.MetadataReceiver {
    final Audio584399 audio;
    final AudioItem item;

    StreamTrackInfoReceiver(Audio584399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void metadataReceived(MetadataLoader task, StreamMetadata page) {
        // Hands the parsed page to Audio584399 together with the item it was loaded for.
        this.audio.showTrackInfo(this.item, page);
    }

    @Override
    public final void onPageError(String streamUrl, int errorCode) {
        // Only a bad or missing page keeps the stream's URL in lastBadHtml. Every error closes the
        // spinner with the failure toast.
        if (errorCode == OnlineMetadataTask.ERROR_BAD_PAGE
                || errorCode == OnlineMetadataTask.ERROR_NO_PAGE) {
            this.audio.lastBadHtml = streamUrl;
        }
        this.audio.pendingTask = null;
        this.audio.pendingTrackItem = null;
        new ShowTrackInfoError(this.audio).run();
    }
}
