/*
 * Shows the track info dialog for an item using only its own title and description, with artist,
 * album, year and SHOUTCAST fields left blank. It closes the loading spinner and clears the
 * pending task and item before the dialog opens.
 */
package com.lorralio.najwakaram;

final class ShowItemTrackInfo implements Runnable {

    final Audio584399 audio;
    final AudioItem item;

    ShowItemTrackInfo(Audio584399 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // The null-result path of OfflineTrackInfoReceiver: the item's own title and description.
        this.audio.removeDialog(Audio584399.DIALOG_GETTING_TRACK_INFO);
        this.audio.pendingTask = null;
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The dialog's text starts scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(Audio584399.DIALOG_TRACK_INFO);
    }
}
