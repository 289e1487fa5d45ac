package com.solrivan.abp.ds;

public enum ActionSource {
    USER_ACTION(5012),
    AUDIO_FOCUS(5018),
    HEADSET_PLUG(5019),
    POWER_PLUG(5020);

    private final int notification;

    ActionSource(int notification) {
        this.notification = notification;
    }

    public int getNotification() {
        return notification;
    }

    /**
     * Linear search over the values; any code not listed maps to USER_ACTION, so the result is
     * never null.
     */
    public static ActionSource fromNotification(int notification) {
        for (ActionSource source : ActionSource.values()) {
            if (source.notification == notification) {
                return source;
            }
        }
        return USER_ACTION;
    }
}
