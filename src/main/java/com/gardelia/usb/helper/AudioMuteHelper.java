/*
 * Mutes the music stream and later restores it. It remembers whether the stream was already muted,
 * so restoring never unmutes a stream that was muted before. Call setSilent(true) before
 * setSilent(false).
 */
package com.gardelia.usb.helper;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class AudioMuteHelper {

    /**
     * Static, so the state is shared by all callers; it is only set when muting.
     */
    private static boolean wasMuted;


    public static void setSilent(Context context, boolean state) {
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            boolean muted = audio.isStreamMute(AudioManager.STREAM_MUSIC);

            if (state) {
                wasMuted = muted;

                if (!muted) {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                }
            } else {
                // For example, if the stream was muted before setSilent(true), wasMuted is true
                // and restoring leaves it muted.
                if (muted && !wasMuted) {
                    audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                }
            }
        } catch (Exception error) {
            // Failures are only logged, so the audio state can stay unchanged without the caller
            // knowing.
            Log.e("b", "silentSwitch: " + error);
        }
    }

}
