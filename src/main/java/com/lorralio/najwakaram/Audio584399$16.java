package com.lorralio.najwakaram;

final class Audio584399$16 implements MetadataLoader.MetadataReceiver {
    final Audio584399  audio;
    final AudioItem item;

    Audio584399$16(Audio584399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void metadataReceived(MetadataLoader task, StreamMetadata page) {
        // Hands the parsed page to Audio584399 together with the item it was loaded for.
        this.audio.showTrackInfo(this.item, page);
    }

    @Override
    public final void onPageError(String html, int errorCode) {
        // Only codes -3 and -1 keep the stream's URL in lastBadHtml. Every error closes the
        // spinner with the failure toast.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
        this.audio.pendingTask = null;
        this.audio.pendingTrackItem = null;
        new Audio584399$19(this.audio).run();
    }
}
