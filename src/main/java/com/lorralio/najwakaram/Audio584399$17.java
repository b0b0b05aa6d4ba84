package com.lorralio.najwakaram;

final class Audio584399$17 implements TrackInfoListener {

    final Audio584399  audio;
    final AudioItem item;

    Audio584399$17(Audio584399 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        Audio584399.access$5300(this.audio);
        this.audio.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so no values carry over from an earlier
        // track. Title and description always come from the item.
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        Audio584399.access$5100(this.audio);
        this.audio.showingTrackInfo = true;
        Audio584399.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}
