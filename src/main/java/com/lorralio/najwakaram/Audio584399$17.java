package com.lorralio.najwakaram;

final class Audio584399$17 implements MetadataLoader.OfflineMetadataReceiver {

    final Audio584399  audio;
    final AudioItem item;

    Audio584399$17(Audio584399 audio, AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void metadataReceived(MetadataLoader task, FileMetadata trackInfo) {
        // A source without tags shows the item's own info through Audio584399$18.
        if (trackInfo == null) {
            new Audio584399$18(this.audio, this.item).run();
            return;
        }
        // Dialog 3 is removed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.pendingTask = null;
        // A missing or empty title falls back to the item's title. The description always comes
        // from the item.
        this.audio.trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0
                ? trackInfo.title : this.item.title;
        this.audio.trackInfoArtist = trackInfo.artist;
        this.audio.trackInfoAlbum = trackInfo.album;
        this.audio.trackInfoYear = trackInfo.year;

        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }

    @Override
    public final void metadataFailed(MetadataLoader task) {
        this.audio.pendingTask = null;
        this.audio.pendingTrackItem = null;
        new Audio584399$19(this.audio).run();
    }
}
