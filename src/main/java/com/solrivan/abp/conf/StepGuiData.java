/*
 * Holds the data for each of four step buttons: small or large, back or forward. For each one it
 * keeps the step type, the view ids on the player and settings screens, the voice clips for the
 * normal and 'press again' clicks, and the string resources for the text announcement and content
 * description. The four shared instances are built once in static initializers and collected in
 * ALL_STEPS for iteration. Fields are final, but the sound arrays are shared by reference rather
 * than copied.
 */
package com.solrivan.abp.conf;

import com.solrivan.abp.trial.R;

/**
 * Class for modeling data on buttons<br/>
 */
public class StepGuiData {

    /**
     * Each array holds one clip per voice, with the _m resource at index 0 and the _f resource at
     * index 1. If the arrays reach AbstractAccessibilityOnClickListener, it picks a clip by
     * Configuration.VoiceTrack ordinal, so this order must match that enum.
     */
    private static final int[] SOUNDS_SSB = {R.raw.ssb_m, R.raw.ssb_f};
    private static final int[] SOUNDS_SSF = {R.raw.ssf_m, R.raw.ssf_f};
    private static final int[] SOUNDS_LSB = {R.raw.lsb_m, R.raw.lsb_f};
    private static final int[] SOUNDS_LSF = {R.raw.lsf_m, R.raw.lsf_f};

    /**
     * These are the clips for the first press when double press is required, in the same per-voice
     * order as the arrays above.
     */
    private static final int[] DOUBLE_PRESS_SOUNDS_SSB = {R.raw.double_press_ssb_m, R.raw.double_press_ssb_f};
    private static final int[] DOUBLE_PRESS_SOUNDS_SSF = {R.raw.double_press_ssf_m, R.raw.double_press_ssf_f};
    private static final int[] DOUBLE_PRESS_SOUNDS_LSB = {R.raw.double_press_lsb_m, R.raw.double_press_lsb_f};
    private static final int[] DOUBLE_PRESS_SOUNDS_LSF = {R.raw.double_press_lsf_m, R.raw.double_press_lsf_f};

    /**
     * Static fields initialize in source order, so the sound arrays must stay declared above these
     * constants. If they were moved below, they would still be null here and the constants would
     * hold null sound arrays.
     */
    public static final StepGuiData SMALL_BACK_GUI_DATA = new StepGuiData(
            Configuration.StepType.SMALL_BACK,
            R.id.small_step_back,
            R.id.text_small_step_back,
            R.id.settings_ssb_show,
            R.id.settings_ssb_lock,
            R.id.settings_ssb_size,
            SOUNDS_SSB,
            DOUBLE_PRESS_SOUNDS_SSB,
            R.string.small_step_back,
            R.string.cd_ssb);

    public static final StepGuiData SMALL_FORWARD_GUI_DATA = new StepGuiData(
            Configuration.StepType.SMALL_FORWARD,
            R.id.small_step_forward,
            R.id.text_small_step_forward,
            R.id.settings_ssf_show,
            R.id.settings_ssf_lock,
            R.id.settings_ssf_size,
            SOUNDS_SSF,
            DOUBLE_PRESS_SOUNDS_SSF,
            R.string.small_step_forward,
            R.string.cd_ssf);

    public static final StepGuiData LARGE_BACK_GUI_DATA = new StepGuiData(
            Configuration.StepType.LARGE_BACK,
            R.id.large_step_back,
            R.id.text_large_step_back,
            R.id.settings_lsb_show,
            R.id.settings_lsb_lock,
            R.id.settings_lsb_size,
            SOUNDS_LSB,
            DOUBLE_PRESS_SOUNDS_LSB,
            R.string.large_step_back,
            R.string.cd_lsb);

    public static final StepGuiData LARGE_FORWARD_GUI_DATA = new StepGuiData(
            Configuration.StepType.LARGE_FORWARD,
            R.id.large_step_forward,
            R.id.text_large_step_forward,
            R.id.settings_lsf_show,
            R.id.settings_lsf_lock,
            R.id.settings_lsf_size,
            SOUNDS_LSF,
            DOUBLE_PRESS_SOUNDS_LSF,
            R.string.large_step_forward,
            R.string.cd_lsf);

    /**
     * Declared after the four constants for the same reason, and its element order fixes the order
     * in which callers iterating it see the steps.
     */
    public static final StepGuiData[] ALL_STEPS = { SMALL_BACK_GUI_DATA, SMALL_FORWARD_GUI_DATA, LARGE_BACK_GUI_DATA, LARGE_FORWARD_GUI_DATA };

    private final Configuration.StepType type;
    private final int playerButtonId;
    private final int playerTextId;
    private final int settingsShowId;
    private final int settingsLockId;
    private final int settingsSizeId;
    /**
     * Stored and returned without copying, so a caller writing into the array from getSounds or
     * getDoublePressSounds changes the shared constant for every user.
     */
    private final int[] sounds;
    private final int[] doublePressSounds;
    private final int message;
    /**
     * This is a string resource id, like message, not the text itself.
     */
    private final int contentDescriptionPrefix;

    /**
     *
     * @param type                   the type of this step button
     * @param playerButtonId         button id in player activity
     * @param playerTextId           text in player activity
     * @param settingsShowId         show checkbox in settings
     * @param settingsLockId         lock checkbox in settings
     * @param settingsSizeId         size radiogroup in settings
     * @param sounds                 sounds played on click
     * @param doublePressSounds       sounds played on the 'press again' click (for double press mode)
     * @param message                string resource for the text announcement
     * @param contentDescriptionPrefix string resource for the content description prefix
     */
    public StepGuiData(Configuration.StepType type,
                       int playerButtonId,
                       int playerTextId,
                       int settingsShowId,
                       int settingsLockId,
                       int settingsSizeId,
                       int[] sounds,
                       int[] doublePressSounds,
                       int message,
                       int contentDescriptionPrefix
    ) {
        // No argument is checked, so null arrays or ids of the wrong kind are kept as given.
        this.type = type;
        this.playerButtonId = playerButtonId;
        this.playerTextId = playerTextId;
        this.settingsShowId = settingsShowId;
        this.settingsLockId = settingsLockId;
        this.settingsSizeId = settingsSizeId;
        this.sounds = sounds;
        this.doublePressSounds = doublePressSounds;
        this.message = message;
        this.contentDescriptionPrefix = contentDescriptionPrefix;
    }

    /**
     * Each of the four constants carries a different Configuration.StepType, which links the
     * button data to its step kind.
     */
    public Configuration.StepType getType() {
        return type;
    }

    public int getPlayerButtonId() {
        return playerButtonId;
    }

    public int getPlayerTextId() {
        return playerTextId;
    }

    public int getSettingsShowId() {
        return settingsShowId;
    }

    public int getSettingsLockId() {
        return settingsLockId;
    }

    public int getSettingsSizeId() {
        return settingsSizeId;
    }

    public int[] getSounds() {
        return sounds;
    }

    public int[] getDoublePressSounds() {
        return doublePressSounds;
    }

    public int getMessage() {
        return message;
    }

    public int getContentDescriptionPrefix() {
        return contentDescriptionPrefix;
    }
}
