/*
 * Click and long-click handler that steps the volume of the configured audio stream by a fixed
 * signed amount, clamped to the stream's range.
 */
package com.solrivan.abp.utils;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

public class VolumeChangeListener implements View.OnClickListener, View.OnLongClickListener {
    private final Context context;
    private final int change;

    public VolumeChangeListener(final Context context, final int change) {
        this.context = context;
        this.change = change;
    }

    @Override
    public boolean onLongClick(final View view) {
        changeVolume();
        // Returning true consumes the long press, so a long press changes the volume once and does
        // not also fire onClick.
        return true;
    }

    @Override
    public void onClick(final View view) {
        changeVolume();
    }

    private void changeVolume() {
        MainLogger.debug("Attempting to change volume by %d", change);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The stream type is read from the configuration on each press, so a changed setting takes
        // effect on the next press.
        int audioStream = Repository.getConfiguration().getAudioStreamType();
        int volume = audioManager.getStreamVolume(audioStream);
        MainLogger.debug("Current volume is %d", volume);
        // Example with max 15: at 14 with change +3 the sum of 17 is cut to 15; at 1 with change
        // -3 the sum of -2 is raised to 0.
        volume += change;
        if (volume < 0) {
            volume = 0;
        }
        if (volume > audioManager.getStreamMaxVolume(audioStream)) {
            volume = audioManager.getStreamMaxVolume(audioStream);
        }
        MainLogger.debug("Setting volume to %d", volume);
        // Flags of 0 ask the system to show no volume panel and play no sound.
        audioManager.setStreamVolume(audioStream, volume, 0);
    }
}
