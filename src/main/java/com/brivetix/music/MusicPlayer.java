/*
 * Gives the whole app one shared MediaPlayer, created lazily with double-checked locking on a
 * volatile field.
 */
package com.brivetix.music;

import android.media.MediaPlayer;

public class MusicPlayer {
    private MusicPlayer() {

    }

    private static volatile MediaPlayer uniqueInstance;

    public static MediaPlayer getInstance() {
        if (uniqueInstance == null) {
            synchronized (MusicPlayer.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new MediaPlayer();
                }
            }
        }
        return uniqueInstance;
    }


}
