/*
 * Builds the settings screen alone, on a default configuration, and works every kind of picker on
 * it. The first test checks the texts the buttons show, then checks that Save sets every matching
 * field of the configuration in Repository. The second checks that the accessibility spinner shows
 * a saved mode again. It also checks that the spinner's selection enables or disables the voice
 * track button. The static pick helper opens each picker's dialog, chooses the given texts and
 * returns an object that reports whether a spinner or a wheel was used.
 */
package com.solrivan.abp.conf;

import static com.solrivan.abp.conf.WheelDialogPicker.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;

import com.solrivan.abp.ds.SortCriterion;
import com.solrivan.abp.ds.SortItem;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.Repository;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen on its own: each kind of picker opens its dialog, shows the choice on its
 * button, and Save reads every button back into the configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * The configuration in Repository is set through a static call, so each test gets a fresh
     * default here and a Save in one test never leaks into the next.
     */
    @Before
    public void freshConfiguration() {
        Repository.setConfiguration(new Configuration());
    }

    /**
     * The cast means this helper only suits pickers backed by a Button.
     */
    private static String text(Activity activity, int id) {
        return ((Button) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void everyPickerShowsItsChoiceAndSaveStoresIt() {
        // setup() takes the activity through create, start and resume, so its buttons are filled
        // before any clicks.
        SettingsMainActivity activity = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        // Spinners from now on for the pickers that follow this toggle.
        activity.findViewById(R.id.settings_use_spinners).performClick();

        // A toggle flipped before a size change stays flipped.
        activity.findViewById(R.id.settings_ssb_show).performClick();
        // The size picker comes after the toggle, so it opens as a spinner rather than a wheel.
        assertTrue(pick(activity, R.id.settings_ssb_size, "0", "20").isUseSpinnerInsteadOfWheel());
        pick(activity, R.id.settings_default_speed, "1.5");
        pick(activity, R.id.settings_startup_mode, "No book loaded");
        pick(activity, R.id.settings_show_notification, "Always");
        pick(activity, R.id.settings_disable_lock, "Never");
        pick(activity, R.id.settings_lock_button_mode, "Rotation");
        pick(activity, R.id.settings_display_mode, "Landscape");
        // The sort levels follow the stored flag, still wheels.
        assertFalse(pick(activity, R.id.sort_level_1, "Title").isUseSpinnerInsteadOfWheel());
        pick(activity, R.id.sort_level_2, "N/A");
        activity.findViewById(R.id.sort_direction_1).performClick();
        pick(activity, R.id.settings_audio_focus_loss_mode, "Pause Only");
        // Picking "15" saves 15 seconds of rewind on pause.
        pick(activity, R.id.settings_rewind_on_pause, "15");
        // "Off" is saved as a priority of -1.
        pick(activity, R.id.settings_button_receiver_priority, "Off");
        pick(activity, R.id.settings_cover_action, "Bookmark");
        pick(activity, R.id.settings_headphone_plug_out, "Play");
        Spinner accessibility = activity.findViewById(R.id.settings_accessibility_mode);
        // Index 2 is the text-only mode that Save stores as TEXT_ONLY.
        accessibility.setSelection(2);
        // Spinner selection callbacks are posted to the main looper, so they only run once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("-20 sec", text(activity, R.id.settings_ssb_size));
        assertEquals("1.5", text(activity, R.id.settings_default_speed));
        assertEquals("Landscape", text(activity, R.id.settings_display_mode));
        assertEquals("Title", text(activity, R.id.sort_level_1));
        assertEquals("Off", text(activity, R.id.settings_button_receiver_priority));
        // With text only chosen, the voice track button is disabled.
        assertFalse("text only has no voice", activity.findViewById(R.id.settings_voice_track).isEnabled());

        activity.findViewById(R.id.settings_submit).performClick();

        // Save sets RESULT_OK and finishes the activity, then the stored fields below must match
        // every pick.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Configuration conf = Repository.getConfiguration();
        assertEquals(20000, conf.getSmallBack().getStepSize());
        assertFalse(conf.getSmallBack().isShow());
        assertEquals(1.5, conf.getDefaultSpeedRatio(), 1e-9);
        assertSame(Configuration.StartupMode.NO_BOOK, conf.getStartupMode());
        assertSame(Configuration.NotificationMode.ALWAYS, conf.getShowNotification());
        assertSame(Configuration.LockPreventionMode.NEVER, conf.getLockPreventionMode());
        assertSame(Configuration.LockButtonMode.ROTATION, conf.getLockButtonMode());
        assertSame(Configuration.DisplayMode.LANDSCAPE, conf.getDisplayMode());
        assertEquals(Collections.singletonList(new SortItem(SortCriterion.TITLE, false)), conf.getLibrarySortItems());
        assertSame(Configuration.AudioFocusLossAction.PAUSE, conf.getAudioFocusLossAction());
        assertEquals(15, conf.getRewindOnPauseSeconds());
        assertEquals(-1, conf.getButtonReceiverPriority());
        assertSame(Configuration.HeadsetAction.BOOKMARK, conf.getCoverAction());
        assertSame(Configuration.HeadphoneAction.PLAY, conf.getHeadphonePlugOut());
        assertSame(Configuration.AccessibilityMode.TEXT_ONLY, conf.getAccessibilityMode());
        // The spinner toggle clicked at the start is saved too.
        assertTrue(conf.isUseSpinners());
    }

    @Test
    public void aSavedAccessibilityModeShowsAgainAndSwitchingItStillSetsTheVoiceControls() {
        Repository.getConfiguration().setAccessibilityMode(Configuration.AccessibilityMode.TEXT_ONLY);
        SettingsMainActivity activity = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        activity.getTabHost().setCurrentTab(2);
        // Idling the looper runs the posted selection callback, so the voice track button's state
        // reflects the saved TEXT_ONLY mode.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner accessibility = activity.findViewById(R.id.settings_accessibility_mode);
        assertEquals("Text", accessibility.getSelectedItem());
        assertFalse(activity.findViewById(R.id.settings_voice_track).isEnabled());

        // Index 1 is a voice mode, so selecting it must enable the voice track button again.
        accessibility.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("voice has a voice track", activity.findViewById(R.id.settings_voice_track).isEnabled());
    }
}
