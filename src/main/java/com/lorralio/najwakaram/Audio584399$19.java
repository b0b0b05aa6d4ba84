package com.lorralio.najwakaram;

import android.widget.Toast;

final class Audio584399$19 implements Runnable {

    final Audio584399  audio;

    Audio584399$19(Audio584399 audio) {
        super();
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast. No track info dialog is opened.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
    }
}
