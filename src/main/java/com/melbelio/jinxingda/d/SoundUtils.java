/*
 * Plays a sound resource as soon as it finishes loading. loadSound only starts the load, and the
 * static listener plays each completed sample once at full volume.
 */
package com.melbelio.jinxingda.d;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundUtils {
    /**
     * Up to ten streams can play at once, on the music stream.
     */
    public static SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

    public static synchronized void loadSound(Context context, int soundResId) {
        soundPool.load(context, soundResId, 1);
    }

    static {
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Every sample loaded into this pool is played. Loading the same resource again
                // creates a new sample, which is played as well.
                soundPool.play(sampleId, 1, 1, 0, 0, 1.0F);
            }
        });
    }
}
