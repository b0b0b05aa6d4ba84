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
        // Sets the same fields as the null-result path of Audio584399$17. Keep the two in step
        // when adding track info fields.
        this.audio.removeDialog(3);
        Audio584399.access$5300(this.audio);
        Audio584399.access$5500(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio584399.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
