/*
 * Checks that settings survive a round trip from text to value and back. Step sizes formatted for
 * a button parse back to the same milliseconds. Each picker enum's description maps back to the
 * same constant, and the default speed texts parse back to their numbers. Stored preferences that
 * hold values matching no constant still read into a configuration that saves and reads again. The
 * first two tests only call static and enum methods; the third uses a Robolectric activity just
 * for its shared preferences.
 */
package com.solrivan.abp.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import com.solrivan.abp.ds.SortCriterion;
import com.solrivan.abp.utils.GeneralUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the settings screen rests on: the texts its pickers put on their buttons read back
 * into the same settings on Save, and stored settings read back into a configuration that saves.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationRulesTest {

    @Test
    public void stepSizeTextReadsBackAsTheSameSize() {
        // The sizes cover zero, whole seconds under a minute, exactly one minute and minutes with
        // leftover seconds, so both the seconds form and the minutes form of the text are parsed
        // back.
        for (long millis : new long[]{0, 1000, 20000, 59000, 60000, 65000, 90000, 120000, 599000}) {
            // Both signs must give back the same millis, so the sign is part of the text only,
            // never of the returned size.
            for (boolean plus : new boolean[]{true, false}) {
                String text = Configuration.stepSizeToText(plus, millis, false);
                // The text is the assertion message, so a failure names the exact string that did
                // not parse back.
                assertEquals(text, millis, Configuration.textToStepSize(text));
            }
        }
        // Pins the two formats: 20000 ms going back reads "-20 sec", and 65000 ms going forward
        // reads "+1:05", with the seconds padded to two digits.
        assertEquals("-20 sec", Configuration.stepSizeToText(false, 20000, false));
        assertEquals("+1:05", Configuration.stepSizeToText(true, 65000, false));
    }

    @Test
    public void everyPickerChoiceReadsBackAsItsSetting() {
        // assertSame holds only if each description leads back to its own constant, so two
        // constants sharing a description would fail here.
        for (Configuration.AudioFocusLossAction v : Configuration.AudioFocusLossAction.values()) {
            assertSame(v, Configuration.AudioFocusLossAction.getByDescription(v.getDescription()));
        }
        for (Configuration.StartupMode v : Configuration.StartupMode.values()) {
            assertSame(v, Configuration.StartupMode.getByDescription(v.getDescription()));
        }
        for (Configuration.NotificationMode v : Configuration.NotificationMode.values()) {
            assertSame(v, Configuration.NotificationMode.getByDescription(v.getDescription()));
        }
        for (Configuration.LockPreventionMode v : Configuration.LockPreventionMode.values()) {
            assertSame(v, Configuration.LockPreventionMode.getByDescription(v.getDescription()));
        }
        for (Configuration.LockButtonMode v : Configuration.LockButtonMode.values()) {
            assertSame(v, Configuration.LockButtonMode.getByDescription(v.getDescription()));
        }
        for (Configuration.DisplayMode v : Configuration.DisplayMode.values()) {
            assertSame(v, Configuration.DisplayMode.getByDescription(v.getDescription()));
        }
        for (Configuration.HeadsetAction v : Configuration.HeadsetAction.values()) {
            assertSame(v, Configuration.HeadsetAction.getByDescription(v.getDescription()));
        }
        for (Configuration.HeadphoneAction v : Configuration.HeadphoneAction.values()) {
            assertSame(v, Configuration.HeadphoneAction.getByDescription(v.getDescription()));
        }
        for (Configuration.AccessibilityMode v : Configuration.AccessibilityMode.values()) {
            assertSame(v, Configuration.AccessibilityMode.getByDescription(v.getDescription()));
        }
        // Sort criteria are looked up by display name rather than by description, but the same
        // round trip must hold.
        for (SortCriterion v : SortCriterion.values()) {
            assertSame(v, SortCriterion.displayNameToCriterion(v.getDisplayName()));
        }
        // The default speed button shows "%.1f" of 0.5 to 4.0 and Save parses it back.
        for (int tenths = 5; tenths <= 40; tenths++) {
            // For example, tenths 15 formats as "1.5" and must parse back to 1.5, within 1e-9 to
            // allow for the division.
            String text = String.format("%.1f", tenths / 10.0);
            assertEquals(text, tenths / 10.0, GeneralUtilities.stringToDouble(text, 1.0), 1e-9);
        }
    }

    @Test
    public void aStoredVoiceModeThatNoLongerExistsKeepsTheDefaultAndSettingsStillSave() {
        // The activity is needed only for its SharedPreferences.
        Activity activity = Robolectric.setupActivity(Activity.class);
        // Mode 0 is Context.MODE_PRIVATE, and commit writes synchronously, so the read below sees
        // both strings.
        activity.getSharedPreferences("SolrivanAudioBookPlayerPreferences", 0).edit()
                .putString("VoiceIndicationMode", "OLD_MODE").putString("VoiceTrack", "OLD_TRACK").commit();
        ConfigurationDal dal = new ConfigurationDal();
        Configuration conf = dal.readConfiguration(activity);
        // A fresh Configuration supplies the default, so the unknown stored string must leave the
        // accessibility mode at that default.
        assertSame(new Configuration().getAccessibilityMode(), conf.getAccessibilityMode());
        // Changing one value, saving and reading again proves that persisting still works with the
        // leftover strings present.
        conf.setNumLastPositions(7);
        dal.persistConfiguration(activity, conf);
        assertEquals(7, dal.readConfiguration(activity).getNumLastPositions());
    }
}
