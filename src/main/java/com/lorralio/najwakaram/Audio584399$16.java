package com.lorralio.najwakaram;

final class Audio584399$16 implements PageLoader.Callback {
    final Audio584399  audio;
    final AudioItem item;

    Audio584399$16(Audio584399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onPageLoaded(ParsedPage page) {
        // Hands the parsed page to Audio584399 together with the item it was loaded for.
        Audio584399.access$3300(this.audio, this.item, page);
    }

    @Override
    public final void onPageError(String html, int errorCode) {
        // Only codes -3 and -1 keep the HTML in lastBadHtml. Every other error code is dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
            return;
        }

    }
}
