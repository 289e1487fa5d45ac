/*
 * Ties each pause reason to a MediaPlayerService pause notification code; getNotification gives
 * the code and fromNotification maps a code back to its source.
 */
package com.solrivan.abp.ds;

import com.solrivan.abp.trial.MediaPlayerService;

public enum ActionSource {
    USER_ACTION(MediaPlayerService.PAUSE_NOTIFICATION),
    AUDIO_FOCUS(MediaPlayerService.AUDIO_FOCUS_PAUSE_NOTIFICATION),
    HEADSET_PLUG(MediaPlayerService.HEADSET_PLUG_PAUSE_NOTIFICATION),
    POWER_PLUG(MediaPlayerService.POWER_PLUG_PAUSE_NOTIFICATION);

    private final int notification;

    ActionSource(int notification) {
        this.notification = notification;
    }

    public int getNotification() {
        return notification;
    }

    public static ActionSource fromNotification(int notification) {
        for (ActionSource source : ActionSource.values()) {
            if (source.notification == notification) {
                return source;
            }
        }
        // Any code that matches no constant falls back to USER_ACTION rather than null.
        return USER_ACTION;
    }
}
