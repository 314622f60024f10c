package com.fenletec.smartkiosk.lib;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays short notification sounds from res/raw.
 */
public class SoundPlayer {

    /**
     * Plays the sound once and releases the player when it finishes. MediaPlayer.create returns
     * null when the sound cannot be prepared; then nothing plays.
     */
    public static void play(Context context, int rawResId) {
        MediaPlayer mediaPlayer = MediaPlayer.create(context, rawResId);
        if (mediaPlayer == null) return;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        mediaPlayer.start();
    }
}
