package com.lorralio.najwakaram;

final class Audio584399$18 implements Runnable {

    final Audio584399  audio;
    final AudioItem item;

    Audio584399$18(Audio584399 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The null-result path of Audio584399$17: the item's own title and description.
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
