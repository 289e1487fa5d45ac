/*
 * Lists the audio formats the code tells apart, each flagged with whether speed control is
 * supported; only MP3 and OGG are flagged true.
 */
package com.solrivan.abp.ds;

public enum AudioFormat {
    MP3(true),
    MP4(false),
    WMA(false),
    FLAC(false),
    OGG(true),
    OTHER(false);

    private final boolean isSpeedControlSupported;

    AudioFormat(boolean speedControlSupported) {
        this.isSpeedControlSupported = speedControlSupported;
    }

    public boolean isSpeedControlSupported() {
        return isSpeedControlSupported;
    }
}
