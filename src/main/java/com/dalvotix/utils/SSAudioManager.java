/*
 * Single-instance helper that asks for lasting audio focus on the music stream; with a null
 * listener, the app is never told when focus is lost.
 */
package com.dalvotix.utils;

import android.content.Context;
import android.media.AudioManager;

public enum SSAudioManager {
    INS;

    public void requestAudioFocus(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }
}
