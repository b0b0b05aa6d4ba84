package com.lorralio.najwakaram;

final class OfflineTrackInfoReceiver implements MetadataLoader.OfflineMetadataReceiver {

    final Audio584399 audio;
    final AudioItem item;

    OfflineTrackInfoReceiver(Audio584399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void metadataReceived(MetadataLoader task, FileMetadata trackInfo) {
        // A source without tags shows the item's own info through ShowItemTrackInfo.
        if (trackInfo == null) {
            new ShowItemTrackInfo(this.audio, this.item).run();
            return;
        }
        // The spinner is removed before the track info dialog is shown.
        this.audio.removeDialog(Audio584399.DIALOG_GETTING_TRACK_INFO);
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
        this.audio.showDialog(Audio584399.DIALOG_TRACK_INFO);
    }

    @Override
    public final void metadataFailed(MetadataLoader task) {
        this.audio.pendingTask = null;
        this.audio.pendingTrackItem = null;
        new ShowTrackInfoError(this.audio).run();
    }
}
