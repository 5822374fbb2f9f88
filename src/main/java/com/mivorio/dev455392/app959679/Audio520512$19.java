package com.mivorio.dev455392.app959679;

final class Audio520512$19 implements Runnable {

    final Audio520512 audio;

    Audio520512$19(Audio520512 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The activity is the Toast context, so this must run on the UI thread.
        android.widget.Toast.makeText(audio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
    }
}
