package com.solrivan.abp.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the headset and media buttons and sends the configured action to the player service.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    /**
     * Buttons are ignored while the app is not running.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        MediaButtonIntentReceiver.enabled = enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
