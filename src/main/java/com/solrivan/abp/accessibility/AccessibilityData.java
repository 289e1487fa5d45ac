package com.solrivan.abp.accessibility;

/**
 * The accessibility data for a click listener <br/>
 * a click listener might need to change its accessibility data based on the view mode <br/>
 * this object would hold all the settings of the buttons separately <br/>
 */
public class AccessibilityData {

    /**
     * Both arrays are indexed by VoiceTrack ordinal. They are stored without copying, so later
     * changes to a passed array show up here.
     */
    private final int[] sounds;
    private final int[] pressAgainSounds;
    private final int message;

    public AccessibilityData(int[] sounds, int[] pressAgainSounds, int message) {
        this.sounds = sounds;
        this.pressAgainSounds = pressAgainSounds;
        this.message = message;
    }

    public int[] getSounds() {
        return sounds;
    }

    public int getMessage() {
        return message;
    }

    public int[] getPressAgainSounds() {
        return pressAgainSounds;
    }
}
