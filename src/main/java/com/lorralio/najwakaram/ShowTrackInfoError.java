package com.lorralio.najwakaram;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {

    final Audio584399 audio;

    ShowTrackInfoError(Audio584399 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes the spinner and shows a long toast. No track info dialog is opened.
        this.audio.removeDialog(Audio584399.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
    }
}
