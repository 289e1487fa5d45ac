/*
 * Builds a four-tab settings screen over the shared Configuration that Repository holds. It copies
 * each setting onto a control and lets the user edit it through toggles, seek bars, a spinner and
 * wheel dialogs, then writes every control back on Save. onCreate builds the tabs and calls
 * updateScreenData, which fills the views and attaches a fresh click listener to each choice
 * button. Wheel listeners only change a button's text when their dialog closes, and Save maps that
 * text back to enum values or numbers on the same Configuration object. The step-size dialog and
 * the accessibility spinner instead write into the configuration as soon as they change, and Save
 * depends on the seek bar managers that updateScreenData creates.
 */
package com.solrivan.abp.conf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.ToggleButton;

import com.solrivan.abp.conf.Configuration.AccessibilityMode;
import com.solrivan.abp.conf.Configuration.AudioFocusLossAction;
import com.solrivan.abp.conf.Configuration.DisplayMode;
import com.solrivan.abp.conf.Configuration.HeadphoneAction;
import com.solrivan.abp.conf.Configuration.HeadsetAction;
import com.solrivan.abp.conf.Configuration.LockButtonMode;
import com.solrivan.abp.conf.Configuration.LockPreventionMode;
import com.solrivan.abp.conf.Configuration.NotificationMode;
import com.solrivan.abp.conf.Configuration.StartupMode;
import com.solrivan.abp.library.SortUtilities;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralFocusListener;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;
import com.solrivan.abp.utils.SeekBarTextManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.WheelDialog;

import static com.solrivan.abp.utils.GeneralAndroidUtilities.findButton;
import static com.solrivan.abp.utils.GeneralAndroidUtilities.findSpinner;
import static com.solrivan.abp.utils.GeneralAndroidUtilities.findToggleButton;

/**
 * Extends TabActivity so that getTabHost hands back the tab host found in the layout. Every tab
 * page is a view inside that one layout, so any control can be read or written whichever tab is
 * showing.
 */
public class SettingsMainActivity extends TabActivity {

    /**
     * Upper bound shared by two seek bars: the voice volume bar and the previous-chapter threshold
     * bar. Both therefore run from 0 to 10, and the threshold is counted in whole seconds.
     */
    private static final int MAX_PREV_VALUE = 10;

    /**
     * Each id here gets the shared focus listener in onCreate. Every id must exist in
     * settings_single_layout, because the loop calls a method on the result of findViewById
     * without checking for null.
     */
    private static final int[] FOCUS_IDS = {
            R.id.sort_direction_1,
            R.id.sort_direction_2,
            R.id.sort_direction_3,
            R.id.settings_ssb_show,
            R.id.settings_ssb_lock,
            R.id.settings_ssf_show,
            R.id.settings_ssf_lock,
            R.id.settings_lsb_show,
            R.id.settings_lsb_lock,
            R.id.settings_lsf_show,
            R.id.settings_lsf_lock,

            R.id.settings_show_step_size,
            R.id.settings_volume_per_book,
            R.id.settings_audio_focus_loss_mode,
            R.id.settings_enable_speed_control,
            R.id.settings_default_speed,
            R.id.settings_audio_stream_type,
            R.id.settings_rewind_on_pause,
            R.id.settings_show_bookmark,
            R.id.settings_startup_mode,
            R.id.settings_cover_action,
            R.id.settings_display_lyrics,
            R.id.settings_show_notification,
            R.id.settings_notification_type,
            R.id.settings_disable_lock,
            R.id.settings_lock_button_mode,
            R.id.settings_display_mode,
            R.id.settings_play_next_book,
            R.id.settings_big_play_button,
            R.id.settings_show_sleep_timer,

            R.id.settings_headphone_plug_in,
            R.id.settings_headphone_plug_out,
            R.id.settings_power_plug_in,
            R.id.settings_power_plug_out,

            R.id.settings_headset_enabled,
            R.id.settings_button_receiver_priority,
            R.id.settings_headset_hook,
            R.id.settings_headset_play_pause,
            R.id.settings_headset_stop,
            R.id.settings_headset_next,
            R.id.settings_headset_prev,
            R.id.settings_headset_fast_forward,
            R.id.settings_headset_rewind,
            R.id.settings_widget_left_button,

            R.id.settings_voice_track,
            R.id.settings_double_press,
            R.id.settings_use_spinners

    };

    /**
     * Seek bar managers are rebuilt on each updateScreenData call, so after Reset they point at
     * newly bound views. Save reads voice volume, cover count and the previous-chapter threshold
     * from these managers, not from Configuration.
     */
    private SeekBarTextManager volumeManager = null;
    private SeekBarTextManager coverManager = null;
    private SeekBarTextManager prevAtManager = null;

    /**
     * Held in a field so enableDisableAccessibility can change whether it is enabled.
     * updateScreenData assigns it before it first calls that method.
     */
    private ToggleButton track = null;

    /**
     * Held for the same reason as track: the accessibility mode decides whether double press can
     * be changed.
     */
    private ToggleButton doublePress = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before getTabHost, because TabActivity looks the tab host up in
        // the content view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_single_layout);
        TabHost tabHost = getTabHost();
        Resources res = getResources();
        // Tab for Player
        TabSpec playerSpec = tabHost.newTabSpec("Player");
        // setting Title and Icon for the Tab
        playerSpec.setIndicator("Player", res.getDrawable(R.drawable.ic_menu_play_clip));
        // Tab content is given as a view id, not an intent, so all four pages live in one activity
        // and one view tree.
        playerSpec.setContent(R.id.settings_player_tab);
        // Tab for Library
        TabSpec libSpec = tabHost.newTabSpec("Library");
        libSpec.setIndicator("Library", res.getDrawable(R.drawable.ic_menu_archive));
        libSpec.setContent(R.id.settings_library_tab);
        // Tab for Accessibility
        TabSpec accSpec = tabHost.newTabSpec("Accessibility");
        accSpec.setIndicator("Accessibility", res.getDrawable(R.drawable.ic_menu_accessibility));
        accSpec.setContent(R.id.settings_accessibility_tab);

        // Tab for Controls
        TabSpec controlSpec = tabHost.newTabSpec("Controls");
        controlSpec.setIndicator("Controls", res.getDrawable(R.drawable.ic_bluetooth));
        controlSpec.setContent(R.id.settings_controls_tab);

        // Adding all TabSpec to TabHost
        tabHost.addTab(playerSpec); // Adding player tab
        tabHost.addTab(libSpec); // Adding library tab
        tabHost.addTab(accSpec); // Adding accessibility tab
        tabHost.addTab(controlSpec); // Adding controls tab
        // Index 0 is the Player tab because it was added first. The selected index follows the
        // order of the addTab calls.
        tabHost.setCurrentTab(0);   // Select player tab


        // Runs before the merge-any listener is attached, so on the first pass updateScreenData
        // sets the secondary merge buttons' enabled state itself. After a Reset the listener is
        // attached too, and setChecked also triggers it.
        updateScreenData();

        // Keeps the three per-format merge toggles usable only while merge-any is checked.
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_merge_any).setOnCheckedChangeListener(new OnMergeAnyCheckedChange());

        // Add actions
        GeneralAndroidUtilities.findButton(this, R.id.settings_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changes already written to the shared configuration by the step size dialog or
                // the accessibility spinner are not undone here.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        GeneralAndroidUtilities.findButton(this, R.id.settings_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replaces the repository's configuration at once with a default one, without
                // waiting for Save. Cancel after Reset does not put the earlier object back,
                // because Cancel only sets a result and finishes.
                Repository.setConfiguration(new Configuration());
                // Refills every control from the defaults. It also creates new seek bar managers
                // and new click listeners for the choice buttons.
                updateScreenData();

            }
        });

        // Save copies the screen into the configuration and closes with RESULT_OK.
        GeneralAndroidUtilities.findButton(this, R.id.settings_submit).setOnClickListener(new SaveOnClickListener());

        // Attaches one shared focus listener to each control listed in FOCUS_IDS.
        for (int id : FOCUS_IDS) {
            findViewById(id).setOnFocusChangeListener(GeneralFocusListener.SIMPLE_FOCUS_LISTENER);
        }

    }

    /**
     * Changes only whether the mp3, mp4 and podcast merge toggles are enabled. Their checked state
     * stays as it was, and Save still stores all three whatever their enabled state.
     */
    private void enableSecondaryMergeButtons(boolean enable) {
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_merge_mp3).setEnabled(enable);
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_merge_mp4).setEnabled(enable);
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_merge_podcasts).setEnabled(enable);
    }


    /**
     * Read live each time a dialog opens. Flipping this toggle therefore changes how the next
     * dialog looks, before anything is saved.
     */
    private ToggleButton getUseSpinners() {
        return (ToggleButton) findViewById(R.id.settings_use_spinners);
    }


    /**
     * The one place where configuration values are pushed into views, called from onCreate and
     * from Reset. It reads conf() once, then builds listeners, adapters and seek bar managers anew
     * each time it runs.
     */
    private void updateScreenData() {

        Configuration conf = conf();

        // Sets the show, lock and size controls of every step row, and attaches a step-size dialog
        // to each row's size button.
        updateStepTable(conf);

        ((ToggleButton) findViewById(R.id.settings_show_step_size)).setChecked(conf.isShowStepSize());
        ((ToggleButton) findViewById(R.id.settings_volume_per_book)).setChecked(conf.isKeepVolumePerBook());


        // Enum-backed buttons hold the enum's description as text. Save turns that text back into
        // a value with getByDescription.
        GeneralAndroidUtilities.findButton(this, R.id.settings_audio_focus_loss_mode).setText(conf.getAudioFocusLossAction().getDescription());
        // No label, and the wheel does not wrap around, because the null and false arguments go
        // straight into the wheel data.
        GeneralAndroidUtilities.findButton(this, R.id.settings_audio_focus_loss_mode).setOnClickListener(new GenericWheelListener(R.id.settings_audio_focus_loss_mode, getString(R.string.audio_focus_loss), this, AudioFocusLossAction.getPromptValues(), null, false));

        ((ToggleButton) findViewById(R.id.settings_audio_stream_type)).setChecked(conf.getAudioStreamAsBoolean());
        // The button text is the stored seconds passed through intToString, so a negative value
        // shows as Off.
        Button rewindSeconds = (Button)findViewById(R.id.settings_rewind_on_pause);
        rewindSeconds.setText(intToString(conf.getRewindOnPauseSeconds()));
        // Choices are plain strings matched against the button text. A stored value missing from
        // the list, such as 12, shows as "12", but the dialog then opens on index 0 (Off) because
        // indexOf gives -1 and is clamped. The label is "sec" and the wheel wraps around.
        rewindSeconds.setOnClickListener(new GenericWheelListener(R.id.settings_rewind_on_pause, "Rewind on Pause",this, Arrays.asList("Off", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "15", "20", "30", "60"), "sec", true));

        ((ToggleButton) findViewById(R.id.settings_enable_speed_control)).setChecked(conf.isEnabledSpeedControl());
        // Written with one decimal place, using the same "%.1f" format that
        // DefaultSpeedClickListener uses for its choices. Because the formats match, the dialog
        // can find the current value by comparing strings.
        GeneralAndroidUtilities.findButton(this, R.id.settings_default_speed).setText(String.format("%.1f", conf.getDefaultSpeedRatio()));
        GeneralAndroidUtilities.findButton(this, R.id.settings_default_speed).setOnClickListener(new DefaultSpeedClickListener());

        // Voice volume range is 0 to MAX_PREV_VALUE with no unit text.
        volumeManager = new SeekBarTextManager(R.id.settings_volume_text, R.id.settings_volume_seekbar, 0, MAX_PREV_VALUE, this, null);
        volumeManager.setValue(Repository.getConfiguration().getVoiceVolume());

        // Limits web cover downloads to between 1 and 5.
        coverManager = new SeekBarTextManager(R.id.settings_covers_text, R.id.settings_covers_seekbar, 1, 5, this, null);
        coverManager.setValue(Repository.getConfiguration().getMaxNumCoversFromWeb());

        // The seek bar shows seconds with the localized seconds label, while the configuration
        // stores milliseconds.
        prevAtManager = new SeekBarTextManager(R.id.settings_prev_at_text, R.id.settings_prev_at_seekbar, 0, MAX_PREV_VALUE, this, getString(R.string.seconds));
        // Integer division drops the fraction. For example, 5500 ms shows as 5, and Save writes it
        // back as 5000 ms.
        prevAtManager.setValue(Repository.getConfiguration().getChapterMaximumPositionToRewind() / 1000);

        ((ToggleButton) findViewById(R.id.settings_play_next_book)).setChecked(conf.isPlayNextBookOnFinish());

        // The spinner style for the sort controls comes from the configuration, not from the
        // use-spinners toggle on screen. A change to that toggle shows up here only after Save and
        // a later refill.
        SortUtilities.populateSortGuiViews(this, this, conf, conf.isUseSpinners());

        // Folders are shown as absolute paths. Save turns the edited text back into File objects
        // as it is.
        GeneralAndroidUtilities.findEditText(this, R.id.settings_library_root_folder).setText(conf.getLibraryMainFolder().getAbsolutePath());
        GeneralAndroidUtilities.findEditText(this, R.id.settings_covers_root_folder).setText(conf.getCoversMainFolder().getAbsolutePath());
        // Extension collections are joined into one editable string by ConfigurationDal. On Save,
        // readStringList splits that string back into a list.
        GeneralAndroidUtilities.findEditText(this, R.id.settings_audio_extensions).setText(ConfigurationDal.collectionToString(conf.getBookFileExtensions()));
        GeneralAndroidUtilities.findEditText(this, R.id.settings_cover_extensions).setText(ConfigurationDal.collectionToString(conf.getCoverExtensions()));

        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_merge_any).setChecked(conf.isMergeAny());
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_merge_mp3).setChecked(conf.isMergeMp3());
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_merge_mp4).setChecked(conf.isMergeMp4());
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_merge_podcasts).setChecked(conf.isMergePodcasts());
        // Needed on the first pass because the merge-any listener is attached only after this
        // method returns.
        enableSecondaryMergeButtons(conf.isMergeAny());
        // Checked means the library is saved in internal storage.
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_library_location).setChecked(conf.isSaveLibraryInInternalStorage());

        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_big_play_button).setChecked(conf.isBigPlayButton());
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_show_bookmark).setChecked(conf.isShowBookmarkButton());
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_display_lyrics).setChecked(conf.isDisplayLyrics());
        GeneralAndroidUtilities.findToggleButton(this, R.id.settings_show_sleep_timer).setChecked(conf.isShowSleepButton());

        // Startup, notification, lock prevention, lock button and display modes all work the same
        // way: the description is the text, and a dedicated listener opens a wheel of every value
        // of that enum.
        GeneralAndroidUtilities.findButton(this, R.id.settings_startup_mode).setText(conf.getStartupMode().getDescription());
        GeneralAndroidUtilities.findButton(this, R.id.settings_startup_mode).setOnClickListener(new StartupModeClickListener());
        GeneralAndroidUtilities.findButton(this, R.id.settings_show_notification).setText(conf.getShowNotification().getDescription());
        GeneralAndroidUtilities.findButton(this, R.id.settings_show_notification).setOnClickListener(new NotificationModeClickListener());
        GeneralAndroidUtilities.findButton(this, R.id.settings_disable_lock).setText(conf.getLockPreventionMode().getDescription());
        GeneralAndroidUtilities.findButton(this, R.id.settings_disable_lock).setOnClickListener(new DisableLockClickListener());
        GeneralAndroidUtilities.findButton(this, R.id.settings_lock_button_mode).setText(conf.getLockButtonMode().getDescription());
        GeneralAndroidUtilities.findButton(this, R.id.settings_lock_button_mode).setOnClickListener(new LockButtonModeListener());
        GeneralAndroidUtilities.findButton(this, R.id.settings_display_mode).setText(conf.getDisplayMode().getDescription());
        GeneralAndroidUtilities.findButton(this, R.id.settings_display_mode).setOnClickListener(new DisplayModeListener());

        ((ToggleButton) findViewById(R.id.settings_notification_type)).setChecked(conf.isStandardNotificationIcon());

        // Set the accessibility mode
        ArrayAdapter<String> accAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        // Adapter positions follow AccessibilityMode.values(), so position i is the mode with
        // ordinal i.
        for (AccessibilityMode mode : AccessibilityMode.values()) {
            accAdapter.add(mode.getDescription());
        }
        accAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Changing this spinner writes the mode into the shared configuration at once. Save then
        // writes it again from the current selection.
        Spinner accSpinner = findSpinner(this, R.id.settings_accessibility_mode);
        accSpinner.setAdapter(accAdapter);
        final AccessibilityMode mode = conf.getAccessibilityMode();
        final AccessibilityModeSelectedListener selector = new AccessibilityModeSelectedListener();
        accSpinner.setOnItemSelectedListener(selector);
        // values() is sorted by ordinal and enums compare by ordinal, so binarySearch returns the
        // mode's ordinal. That ordinal is also its adapter position.
        accSpinner.setSelection(Arrays.binarySearch(AccessibilityMode.values(), mode));
        // Records the position just set, so the listener ignores the selection callback for this
        // initial value. Only a real change to another item writes the configuration.
        selector.lastSelectedItem = accSpinner.getSelectedItemPosition();

        // Kept in fields for enableDisableAccessibility; Save looks the same views up again by id.
        track = findToggleButton(this, R.id.settings_voice_track);
        // Checked stands for the male voice track. Save maps unchecked to female.
        track.setChecked(conf.getVoiceTrack() == Configuration.VoiceTrack.MALE);
        doublePress = (ToggleButton) findViewById(R.id.settings_double_press);
        doublePress.setChecked(conf.isRequireDoublePress());
        getUseSpinners().setChecked(conf.isUseSpinners());

        // Headphone and power plug events share the HeadphoneAction choices. The string resource
        // supplies the dialog title.
        setGuiHeadphone(this.getString(R.string.headphone_plug_in), R.id.settings_headphone_plug_in, conf.getHeadphonePlugIn().getDescription());
        setGuiHeadphone(this.getString(R.string.headphone_plug_out), R.id.settings_headphone_plug_out, conf.getHeadphonePlugOut().getDescription());
        setGuiHeadphone(this.getString(R.string.power_plug_in), R.id.settings_power_plug_in, conf.getPowerPlugIn().getDescription());
        setGuiHeadphone(this.getString(R.string.power_plug_out), R.id.settings_power_plug_out, conf.getPowerPlugOut().getDescription());

        ((ToggleButton) findViewById(R.id.settings_headset_enabled)).setChecked(conf.isEnableHeadset());
        // Priority uses the same conversions as the rewind setting: Off stands for a negative
        // value and Max for Integer.MAX_VALUE.
        Button buttonReceiverPriority = (Button)findViewById(R.id.settings_button_receiver_priority);
        buttonReceiverPriority.setText(intToString(conf.getButtonReceiverPriority()));
        // Choices step by factors of ten. A stored value between steps, such as 500, keeps its own
        // text, but the dialog opens on Off. The empty label and circular flag go to the wheel
        // data.
        buttonReceiverPriority.setOnClickListener(new GenericWheelListener(R.id.settings_button_receiver_priority, "Button Receiver Priority",this, Arrays.asList("Off", "1", "10", "100", "1000", "10000", "100000", "1000000", "10000000", "Max"), "", true));

        // The cover action and the widget's left button draw on the HeadsetAction choices, the
        // same set as the headset keys.
        setGuiHeadset(this.getString(R.string.cover_action), R.id.settings_cover_action, conf.getCoverAction().getDescription());
        setGuiHeadset(this.getString(R.string.headset_hook), R.id.settings_headset_hook, conf.getHeadsetHook().getDescription());
        setGuiHeadset(this.getString(R.string.headset_stop), R.id.settings_headset_stop, conf.getHeadsetStop().getDescription());
        setGuiHeadset(this.getString(R.string.headset_play_pause), R.id.settings_headset_play_pause, conf.getHeadsetPlayPause().getDescription());
        setGuiHeadset(this.getString(R.string.headset_prev), R.id.settings_headset_prev, conf.getHeadsetPrev().getDescription());
        setGuiHeadset(this.getString(R.string.headset_next), R.id.settings_headset_next, conf.getHeadsetNext().getDescription());
        setGuiHeadset(this.getString(R.string.headset_rewind), R.id.settings_headset_rewind, conf.getHeadsetRewind().getDescription());
        setGuiHeadset(this.getString(R.string.headset_fast_forward), R.id.settings_headset_fast_forward, conf.getHeadsetFastForward().getDescription());
        setGuiHeadset(this.getString(R.string.widget_left_button), R.id.settings_widget_left_button, conf.getWidgetLeftButton().getDescription());
        // Must come last. It needs track, doublePress and volumeManager, which are all assigned
        // earlier in this method.
        enableDisableAccessibility(mode);


    }

    /**
     * Sets the button to the current description and attaches a listener that offers the
     * HeadsetAction descriptions. The title is built from actionString.
     */
    private void setGuiHeadset(String actionString, int id, String headsetData) {
        HeadsetActionListener headList = new HeadsetActionListener(id, actionString, this);
        Button btn = GeneralAndroidUtilities.findButton(this, id);
        btn.setText(headsetData);
        btn.setOnClickListener(headList);
    }

    /**
     * Same as setGuiHeadset, except the choices come from HeadphoneAction.
     */
    private void setGuiHeadphone(String actionString, int id, String headsetData) {
        HeadphoneActionListener headList = new HeadphoneActionListener(id, actionString, this);
        Button btn = GeneralAndroidUtilities.findButton(this, id);
        btn.setText(headsetData);
        btn.setOnClickListener(headList);
    }


    /**
     * Passes the new checked state of merge-any straight to enableSecondaryMergeButtons.
     */
    private class OnMergeAnyCheckedChange implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state) {
            enableSecondaryMergeButtons(state);
        }
    }

    /**
     * Voice track and voice volume are enabled only for modes with voice. Double press is enabled
     * for modes with voice or text, so a mode with neither disables all three.
     */
    private void enableDisableAccessibility(AccessibilityMode mode) {
        track.setEnabled(mode.hasVoice());
        volumeManager.setEnabled(mode.hasVoice());
        doublePress.setEnabled(mode.hasVoice() || mode.hasText());
    }

    /**
     * Writes the chosen mode into Repository's configuration right away, and re-enables the
     * dependent controls so they match the new mode.
     */
    private class AccessibilityModeSelectedListener implements AdapterView.OnItemSelectedListener {

        /**
         * Position of the last handled selection. A callback for the same position does nothing,
         * which stops repeat callbacks from rewriting the configuration.
         */
        private int lastSelectedItem = 0;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
            // Example: the spinner opens at position 2, so lastSelectedItem is 2 and the initial
            // callback is skipped. Picking position 0 passes this check and records 0.
            if (i != lastSelectedItem) {
                lastSelectedItem = i;
                MainLogger.debug("Accessibility item %d selected", i);
                // The mode is found through the item's description text, not its position. The
                // descriptions must therefore be distinct for the lookup to return the shown item.
                final AccessibilityMode mode = AccessibilityMode.getByDescription(parent.getItemAtPosition(i).toString());
                Repository.getConfiguration().setAccessibilityMode(mode);
                enableDisableAccessibility(mode);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // Nothing to do
        }
    }

    /**
     * Offers default playback speeds in steps of 0.1 from Configuration.MIN_SPEED upward. Like the
     * other wheel listeners, it only updates the button text; Save parses that text into the speed
     * ratio.
     */
    private class DefaultSpeedClickListener implements View.OnClickListener , DialogInterface.OnDismissListener {

        /**
         * Built once per listener. updateScreenData makes a new listener each time it runs.
         */
        final String[] speeds;

        private DefaultSpeedClickListener() {
            List<String> rates = new ArrayList<String>();
            // Values are accumulated by repeated addition of 0.1 and formatted to one decimal. The
            // strings therefore match the button's "%.1f" text rather than the raw doubles.
            for (double d = Configuration.MIN_SPEED; d <= Configuration.MAX_SPEED; d += 0.1) {
                rates.add(String.format("%.1f", d));
            }
            speeds = new String[rates.size()];
            rates.toArray(speeds);
        }

        /**
         * Opens the wheel at the entry whose text matches the button. With no match it opens at
         * the middle entry, not the first.
         */
        public void onClick(View view) {
            String curValue = GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_default_speed);
            int index = speeds.length / 2;
            for (int i = 0; i < speeds.length; i++) {
                if (speeds[i].equals(curValue)) {
                    index = i;
                }
            }
            // Passes the live use-spinners state, so the dialog shows either a wheel or the other
            // form WheelDialog offers.
            boolean showWheel = getUseSpinners().isChecked();
            WheelDialog.WheelData wheelData = new WheelDialog.WheelData(new ArrayWheelAdapter<String>(speeds), index);

            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, DefaultSpeedClickListener.this, getString(R.string.default_speed), getString(R.string.ok),
                    getString(R.string.cancel), showWheel, wheelData);
            wheelDialog.show();

        }

        /**
         * The button changes only when the dialog returned values, judged by hasData. Otherwise
         * the previous text stays, which Save will read.
         */
        public void onDismiss(DialogInterface dialogInterface) {
            WheelDialog wheelDialog = (WheelDialog) dialogInterface;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String modeString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(SettingsMainActivity.this, R.id.settings_default_speed);
                button.setText(modeString);
            }
        }

    }

    /**
     * Offers every StartupMode description and puts the chosen one on the startup-mode button.
     * Save maps that text back with StartupMode.getByDescription.
     */
    private class StartupModeClickListener implements View.OnClickListener , DialogInterface.OnDismissListener {

        @Override
        public void onClick(View view) {
            String curValue = GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_startup_mode);

            // Descriptions are rebuilt on every click, in enum order.
            StartupMode[] modes = StartupMode.values();
            String[] stringValues = new String[modes.length];
            // Falls back to the first mode when the button text matches no description.
            int index = 0;
            for (int i = 0; i < modes.length; i++) {
                stringValues[i] = modes[i].getDescription();
                if (stringValues[i].equals(curValue)) {
                    index = i;
                }

            }
            boolean showWheel = getUseSpinners().isChecked();
            WheelDialog.WheelData wheelData = new WheelDialog.WheelData(new ArrayWheelAdapter<String>(stringValues), index);

            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, StartupModeClickListener.this, getString(R.string.startup_mode_dialog_title), getString(R.string.ok),
                    getString(R.string.cancel), showWheel, wheelData);
            wheelDialog.show();

        }

        /**
         * The configuration itself is untouched here; only the button text changes.
         */
        @Override
        public void onDismiss(DialogInterface inter) {
            WheelDialog wheelDialog = (WheelDialog) inter;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String modeString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(SettingsMainActivity.this, R.id.settings_startup_mode);
                button.setText(modeString);
            }
        }
    }

    /**
     * Same pattern as StartupModeClickListener, but for DisplayMode and the display-mode button.
     */
    private class DisplayModeListener implements View.OnClickListener , DialogInterface.OnDismissListener {

        @Override
        public void onClick(View view) {
            String curValue = GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_display_mode);

            // The wheel position equals the enum's ordinal, because descriptions are listed in
            // values() order.
            DisplayMode[] modes = DisplayMode.values();
            String[] stringValues = new String[modes.length];
            int index = 0;
            for (int i = 0; i < modes.length; i++) {
                stringValues[i] = modes[i].getDescription();
                if (stringValues[i].equals(curValue)) {
                    index = i;
                }
            }
            boolean showWheel = getUseSpinners().isChecked();
            WheelDialog.WheelData wheelData = new WheelDialog.WheelData(new ArrayWheelAdapter<String>(stringValues), index);

            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, DisplayModeListener.this, getString(R.string.display_mode), getString(R.string.ok),
                    getString(R.string.cancel), showWheel, wheelData);
            wheelDialog.show();

        }

        @Override
        public void onDismiss(DialogInterface inter) {
            WheelDialog wheelDialog = (WheelDialog) inter;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String modeString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(SettingsMainActivity.this, R.id.settings_display_mode);
                button.setText(modeString);
            }
        }
    }

    /**
     * Choice dialog for one headphone or power plug event. The button id and the title name are
     * fixed when the listener is made.
     */
    private class HeadphoneActionListener implements View.OnClickListener, DialogInterface.OnDismissListener {

        private final int id;
        private final String name;
        /**
         * Passed to GeneralAndroidUtilities.readText and findButton. setGuiHeadphone always passes
         * the activity.
         */
        private final Object owner;
        /**
         * Descriptions are collected once, in HeadphoneAction.values() order.
         */
        private final List<String> actionValues = new ArrayList<String>();

        private HeadphoneActionListener(int id, String name, Object owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            for (HeadphoneAction action : HeadphoneAction.values()) {
                actionValues.add(action.getDescription());
            }
        }

        @Override
        public void onClick(View view) {
            // Open the dialog
            String curValue = GeneralAndroidUtilities.readText(owner, id);
            // indexOf returns -1 for text not in the list, and Math.max turns that into 0, the
            // first action.
            int index = Math.max(0, actionValues.indexOf(curValue));
            String[] stockArray = new String[actionValues.size()];
            actionValues.toArray(stockArray);

            // This WheelDialog constructor takes no use-spinners flag, so that toggle has no
            // effect on this dialog.
            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, HeadphoneActionListener.this, "Set " + name + " action", getString(R.string.ok), getString(R.string.cancel), new WheelDialog.WheelData(new ArrayWheelAdapter<String>(stockArray), index));
            wheelDialog.show();
        }

        /**
         * Only the button text changes. Save maps it to a HeadphoneAction through
         * getByDescription.
         */
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            WheelDialog wheelDialog = (WheelDialog) dialogInterface;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String actionString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(owner, id);
                button.setText(actionString);
            }

        }
    }

    /**
     * Works like HeadphoneActionListener, but offers HeadsetAction descriptions. Used for the
     * headset keys, the cover action and the widget's left button.
     */
    private class HeadsetActionListener implements View.OnClickListener, DialogInterface.OnDismissListener {

        private final int id;
        private final String name;
        private final Object owner;
        private final List<String> actionValues = new ArrayList<String>();

        /**
         * The owner is the activity passed by setGuiHeadset. The id selects which button is read
         * and rewritten.
         */
        private HeadsetActionListener(int id, String name, Object owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
            for (HeadsetAction action : HeadsetAction.values()) {
                actionValues.add(action.getDescription());
            }
        }

        @Override
        public void onClick(View view) {
            // Open the dialog
            String curValue = GeneralAndroidUtilities.readText(owner, id);
            // Unknown text falls back to index 0, the first HeadsetAction.
            int index = Math.max(0, actionValues.indexOf(curValue));
            String[] stockArray = new String[actionValues.size()];
            actionValues.toArray(stockArray);

            // Unlike the mode listeners, this dialog does not follow the use-spinners toggle.
            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, HeadsetActionListener.this, "Set " + name + " action", getString(R.string.ok), getString(R.string.cancel), new WheelDialog.WheelData(new ArrayWheelAdapter<String>(stockArray), index));
            wheelDialog.show();
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            WheelDialog wheelDialog = (WheelDialog) dialogInterface;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String actionString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(owner, id);
                button.setText(actionString);
            }
        }
    }

    /**
     * Choice dialog for LockButtonMode, bound to the lock-button-mode button.
     */
    private class LockButtonModeListener implements View.OnClickListener , DialogInterface.OnDismissListener {

        @Override
        public void onClick(View view) {
            String curValue = GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_lock_button_mode);

            // Descriptions come from values() on each click. A match against the button text gives
            // the starting wheel position; otherwise it starts at 0.
            LockButtonMode[] modes = LockButtonMode.values();
            String[] stringValues = new String[modes.length];
            int index = 0;
            for (int i = 0; i < modes.length; i++) {
                stringValues[i] = modes[i].getDescription();
                if (stringValues[i].equals(curValue)) {
                    index = i;
                }
            }
            boolean showWheel = getUseSpinners().isChecked();
            WheelDialog.WheelData wheelData = new WheelDialog.WheelData(new ArrayWheelAdapter<String>(stringValues), index);

            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, LockButtonModeListener.this, getString(R.string.lock_button_mode), getString(R.string.ok),
                    getString(R.string.cancel), showWheel, wheelData);
            wheelDialog.show();

        }

        @Override
        public void onDismiss(DialogInterface inter) {
            WheelDialog wheelDialog = (WheelDialog) inter;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String modeString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(SettingsMainActivity.this, R.id.settings_lock_button_mode);
                button.setText(modeString);
            }
        }
    }

    /**
     * Choice dialog for LockPreventionMode, bound to the disable-lock button.
     */
    private class DisableLockClickListener implements View.OnClickListener , DialogInterface.OnDismissListener {

        @Override
        public void onClick(View view) {
            String curValue = GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_disable_lock);

            // Index stays 0 when the current text matches no description.
            LockPreventionMode[] modes = LockPreventionMode.values();
            String[] stringValues = new String[modes.length];
            int index = 0;
            for (int i = 0; i < modes.length; i++) {
                stringValues[i] = modes[i].getDescription();
                if (stringValues[i].equals(curValue)) {
                    index = i;
                }
            }

            boolean showWheel = getUseSpinners().isChecked();
            WheelDialog.WheelData wheelData = new WheelDialog.WheelData(new ArrayWheelAdapter<String>(stringValues), index);

            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, DisableLockClickListener.this, getString(R.string.disable_lock), getString(R.string.ok),
                    getString(R.string.cancel), showWheel, wheelData);
            wheelDialog.show();

        }

        @Override
        public void onDismiss(DialogInterface inter) {
            WheelDialog wheelDialog = (WheelDialog) inter;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String modeString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(SettingsMainActivity.this, R.id.settings_disable_lock);
                button.setText(modeString);
            }
        }
    }

    /**
     * Choice dialog for NotificationMode, bound to the show-notification button.
     */
    private class NotificationModeClickListener implements View.OnClickListener , DialogInterface.OnDismissListener {

        @Override
        public void onClick(View view) {
            String curValue = GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_show_notification);

            // Descriptions follow enum order, so the chosen wheel row's text can be looked up
            // again with getByDescription on Save.
            NotificationMode[] modes = NotificationMode.values();
            String[] stringValues = new String[modes.length];
            int index = 0;
            for (int i = 0; i < modes.length; i++) {
                stringValues[i] = modes[i].getDescription();
                if (stringValues[i].equals(curValue)) {
                    index = i;
                }
            }

            boolean showWheel = getUseSpinners().isChecked();
            WheelDialog.WheelData wheelData = new WheelDialog.WheelData(new ArrayWheelAdapter<String>(stringValues), index);

            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, NotificationModeClickListener.this, getString(R.string.show_notification), getString(R.string.ok),
                    getString(R.string.cancel), showWheel, wheelData);
            wheelDialog.show();

        }

        @Override
        public void onDismiss(DialogInterface inter) {
            WheelDialog wheelDialog = (WheelDialog) inter;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String modeString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(SettingsMainActivity.this, R.id.settings_show_notification);
                button.setText(modeString);
            }
        }
    }


    /**
     * Edits one step row's size as minutes plus seconds. Unlike the other dialogs, the result goes
     * straight into the configuration.
     */
    private class StepSizeClickListener implements View.OnClickListener {
        private final StepGuiData guiData;

        private StepSizeClickListener(StepGuiData guiData) {
            this.guiData = guiData;
        }

        @Override
        public void onClick(View view) {
            // The start value is read from the configuration, in milliseconds converted to whole
            // seconds, not from the button text. Since the dismiss listener writes the
            // configuration, both stay in step.
            int value = (int) (guiData.getType().getStepData(conf()).getStepSize() / 1000);
            boolean showWheel = getUseSpinners().isChecked();
            // The minutes wheel runs from 0 to 9. Example: 125000 ms is 125 s, so the wheel opens
            // at 2 minutes and 5 seconds. 700 s is clamped to 9 minutes with 40 seconds, and
            // saving that gives 580 s.
            WheelDialog.WheelData minutes = new WheelDialog.WheelData(new NumericWheelAdapter(0, 9), Math.min(9, value / 60), showWheel ? "Minutes" : "min", false);
            // The seconds wheel wraps around and the minutes wheel does not. The labels are full
            // words when the wheel is shown and short forms otherwise.
            WheelDialog.WheelData seconds = new WheelDialog.WheelData(new NumericWheelAdapter(0, 59), value % 60, showWheel ? "Seconds" : "sec", true);
            // Each click makes a new dismiss listener that uses this row's guiData.
            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, new StepDismissListener(), "Set Step Size", getString(R.string.ok), getString(R.string.cancel), showWheel, minutes, seconds);
            wheelDialog.show();

        }

        /**
         * Turns the two chosen wheel values into milliseconds and updates the row's size button
         * and its spoken description.
         */
        private class StepDismissListener implements DialogInterface.OnDismissListener {

            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                WheelDialog wheelDialog = (WheelDialog) dialogInterface;
                if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                    // The values are the wheels' text, parsed as integers in the same order as the
                    // WheelData arguments: minutes first, then seconds.
                    int minutes = Integer.valueOf(wheelDialog.getValues().get(0));
                    int seconds = Integer.valueOf(wheelDialog.getValues().get(1));
                    // The largest result is (9*60+59)*1000 = 599000, well within int range.
                    // Example: 2 and 5 give 125000.
                    long stepSize = (minutes * 60 + seconds) * 1000;
                    // The new size goes into the shared configuration at once, before Save. Only
                    // this step's size button shows it, so unsaved show and lock toggles stay.
                    guiData.getType().getStepData(conf()).setStepSize(stepSize);
                    // Save reads this button text back through textToStepSize. The text from
                    // stepSizeToText must therefore convert back to the same size.
                    Button sizeButton = GeneralAndroidUtilities.findButton(SettingsMainActivity.this, guiData.getSettingsSizeId());
                    // The isPositive flag selects how the size is written for forward or backward
                    // steps. The true form is used for the content description, after a per-row
                    // prefix string.
                    sizeButton.setText(Configuration.stepSizeToText(guiData.getType().isPositive(), stepSize, false));
                    sizeButton.setContentDescription(getString(guiData.getContentDescriptionPrefix()) + Configuration.stepSizeToText(guiData.getType().isPositive(), stepSize, true));
                }

            }
        }

    }

    /**
     * Visits every entry of StepGuiData.ALL_STEPS, the same list Save walks.
     */
    private void updateStepTable(Configuration conf) {
        for (StepGuiData data : StepGuiData.ALL_STEPS) {
            setSpecificStepScreenData(data, conf);
        }
    }

    /**
     * Always returns the repository's current object, so listeners made before a Reset see the
     * replacement configuration.
     */
    private Configuration conf() {
        return Repository.getConfiguration();
    }

    /**
     * Writes every on-screen value into the object returned by conf(), changing it in place rather
     * than building a new configuration. No storage write happens here; the caller receives
     * RESULT_OK.
     */
    private class SaveOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // Logged before and after the changes so the two states can be compared.
            Configuration conf = conf();
            MainLogger.debug("Starting save, conf is %s", conf);

            // For each step row, the show and lock toggles and the size text replace the stored
            // step data.
            for (final StepGuiData guiData : StepGuiData.ALL_STEPS) {
                Configuration.StepData stepData = guiData.getType().getStepData(conf);
                stepData.setShow(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, guiData.getSettingsShowId()).isChecked());
                stepData.setAllowLock(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, guiData.getSettingsLockId()).isChecked());
                Button sizeButton = GeneralAndroidUtilities.findButton(SettingsMainActivity.this, guiData.getSettingsSizeId());
                // The size comes from the button text, not the configuration. It agrees with what
                // the step dialog already stored, as long as the text converts back to the same
                // size.
                stepData.setStepSize(Configuration.textToStepSize(GeneralUtilities.toString(sizeButton.getText())));
            }

            conf.setShowStepSize(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, R.id.settings_show_step_size).isChecked());
            conf.setKeepVolumePerBook(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, R.id.settings_volume_per_book).isChecked());

            // The six mode buttons (focus loss, notification, lock prevention, lock button,
            // display, startup) keep the current setting when their text matches no description.
            // The headphone and headset lookups pass their result straight to the setter.
            AudioFocusLossAction afl = AudioFocusLossAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_audio_focus_loss_mode));
            if (afl != null) {
                conf.setAudioFocusLossAction(afl);
            }
            conf.setAudioStreamFromBoolean(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, R.id.settings_audio_stream_type).isChecked());
            // Seconds from the seek bar become milliseconds. For example, 7 becomes 7000, and 0
            // stays 0.
            conf.setChapterMaximumPositionToRewind(prevAtManager.getValue() == 0 ? 0 : prevAtManager.getValue() * 1000);
            // Off becomes -1. Text that fails to parse keeps the stored number; see parseInteger.
            conf.setRewindOnPauseSeconds(parseInteger(R.id.settings_rewind_on_pause, conf.getRewindOnPauseSeconds()));


            conf.setEnabledSpeedControl(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, R.id.settings_enable_speed_control).isChecked());
            // Parsed from the button text with a fallback of 1.0.
            conf.setDefaultSpeedRatio(readDefaultSpeed(SettingsMainActivity.this));

            // Sort order is read back from the views that SortUtilities built in updateScreenData.
            conf.setLibrarySortItems(SortUtilities.readSortItemsFromScreen(SettingsMainActivity.this));

            // The typed path text is wrapped in a File with no checks here.
            conf.setLibraryMainFolder(new File(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_library_root_folder)));
            conf.setCoversMainFolder(new File(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_covers_root_folder)));
            conf.setPlayNextBookOnFinish(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, R.id.settings_play_next_book).isChecked());
            conf.setMaxNumCoversFromWeb(coverManager.getValue());
            // The comma-style text is split back into a list by ConfigurationDal.readStringList.
            conf.setBookFileExtensions(ConfigurationDal.readStringList(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_audio_extensions)));
            conf.setCoverExtensions(ConfigurationDal.readStringList(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_cover_extensions)));

            // Reads the mode again from the spinner's current selection. The selection listener
            // may already have stored the same value.
            Spinner accSpinner = findSpinner(SettingsMainActivity.this, R.id.settings_accessibility_mode);
            String accDesc = accSpinner.getSelectedItem().toString();
            // Looked up by description, the same way the selection listener does it.
            final AccessibilityMode mode = AccessibilityMode.getByDescription(accDesc);
            conf.setAccessibilityMode(mode);
            ToggleButton track = findToggleButton(SettingsMainActivity.this, R.id.settings_voice_track);
            // Checked is male, unchecked is female, mirroring updateScreenData.
            conf.setVoiceTrack(track.isChecked() ? Configuration.VoiceTrack.MALE : Configuration.VoiceTrack.FEMALE);
            conf.setVoiceVolume(volumeManager.getValue());


            conf.setMergeAny(findToggleButton(SettingsMainActivity.this, R.id.settings_merge_any).isChecked());
            conf.setMergeMp3(findToggleButton(SettingsMainActivity.this, R.id.settings_merge_mp3).isChecked());
            conf.setMergeMp4(findToggleButton(SettingsMainActivity.this, R.id.settings_merge_mp4).isChecked());
            conf.setMergePodcasts(findToggleButton(SettingsMainActivity.this, R.id.settings_merge_podcasts).isChecked());
            conf.setSaveLibraryInInternalStorage(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, R.id.settings_library_location).isChecked());

            // Found again by id. This is the same view as the doublePress field.
            ToggleButton doublePress = (ToggleButton) findViewById(R.id.settings_double_press);
            conf.setRequireDoublePress(doublePress.isChecked());

            // Each plug event maps its button text back to a HeadphoneAction.
            conf.setHeadphonePlugIn(HeadphoneAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headphone_plug_in)));
            conf.setHeadphonePlugOut(HeadphoneAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headphone_plug_out)));
            conf.setPowerPlugIn(HeadphoneAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_power_plug_in)));
            conf.setPowerPlugOut(HeadphoneAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_power_plug_out)));

            conf.setEnableHeadset(GeneralAndroidUtilities.findToggleButton(SettingsMainActivity.this, R.id.settings_headset_enabled).isChecked());
            // Off becomes -1 and Max becomes Integer.MAX_VALUE. Text that fails to parse keeps the
            // stored priority.
            conf.setButtonReceiverPriority(parseInteger(R.id.settings_button_receiver_priority, conf.getButtonReceiverPriority()));

            // Every headset key, the widget's left button and the cover action map their text back
            // to a HeadsetAction.
            conf.setHeadsetHook(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headset_hook)));
            conf.setHeadsetPlayPause(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headset_play_pause)));
            conf.setHeadsetStop(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headset_stop)));
            conf.setHeadsetNext(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headset_next)));
            conf.setHeadsetPrev(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headset_prev)));
            conf.setHeadsetRewind(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headset_rewind)));
            conf.setHeadsetFastForward(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_headset_fast_forward)));
            conf.setWidgetLeftButton(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_widget_left_button)));
            conf.setCoverAction(HeadsetAction.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_cover_action)));

            // A null result, meaning the text matches no description, leaves the stored
            // notification mode unchanged.
            NotificationMode nm = NotificationMode.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_show_notification));
            if (nm != null) {
                conf.setShowNotification(nm);
            }
            ToggleButton standardNot = findToggleButton(SettingsMainActivity.this, R.id.settings_notification_type);
            conf.setStandardNotificationIcon(standardNot.isChecked());


            // Same null guard for lock prevention, lock button mode and display mode.
            LockPreventionMode lockPreventionMode = LockPreventionMode.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_disable_lock));
            if (lockPreventionMode != null) {
                conf.setLockPreventionMode(lockPreventionMode);
            }

            LockButtonMode blm = LockButtonMode.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_lock_button_mode));
            if (blm != null) {
                conf.setLockButtonMode(blm);
            }

            DisplayMode dm = DisplayMode.getByDescription(GeneralAndroidUtilities.readText(SettingsMainActivity.this, R.id.settings_display_mode));
            if (dm != null) {
                conf.setDisplayMode(dm);
            }

            // Plain toggles copied directly into boolean settings.
            conf.setBigPlayButton(findToggleButton(SettingsMainActivity.this, R.id.settings_big_play_button).isChecked());
            conf.setShowBookmarkButton(findToggleButton(SettingsMainActivity.this, R.id.settings_show_bookmark).isChecked());
            conf.setDisplayLyrics(findToggleButton(SettingsMainActivity.this, R.id.settings_display_lyrics).isChecked());
            conf.setShowSleepButton(findToggleButton(SettingsMainActivity.this, R.id.settings_show_sleep_timer).isChecked());

            // Save start up mode
            String startupModeString = GeneralUtilities.toString(findButton(SettingsMainActivity.this, R.id.settings_startup_mode).getText());
            // Keeps the old startup mode when the button text matches no description.
            StartupMode startupMode = StartupMode.getByDescription(startupModeString);
            if (startupMode != null) {
                conf.setStartupMode(startupMode);
            }


            // Stored last. From the next updateScreenData on, the sort views are built with this
            // flag.
            boolean useSpinners = getUseSpinners().isChecked();
            MainLogger.debug("Saving settings, spinner checked is %s", useSpinners);
            conf.setUseSpinners(useSpinners);

            MainLogger.debug("Finished save, conf is %s", conf);
            // finish runs right after, so the screen closes as soon as the copy is done.
            setResult(Activity.RESULT_OK);
            finish();
        }

        /**
         * Takes the activity explicitly and reads the default-speed button text.
         */
        private Double readDefaultSpeed(SettingsMainActivity act) {
            String serialized = GeneralAndroidUtilities.readText(act, R.id.settings_default_speed);
            MainLogger.debug("Default speed value is %s", serialized);
            // Passes 1.0 as the fallback for text that cannot be read as a number.
            return GeneralUtilities.stringToDouble(serialized, 1.0);
        }
    }

    /**
     * Fills one step row: show toggle, lock toggle, size text, spoken description and a new
     * size-dialog listener. updateScreenData calls it for every row, including after Reset.
     */
    private void setSpecificStepScreenData(StepGuiData stepData, Configuration conf) {
        // getStepData selects this row's step entry from the given configuration.
        Configuration.StepData specificStep = stepData.getType().getStepData(conf);
        GeneralAndroidUtilities.findToggleButton(this, stepData.getSettingsShowId()).setChecked(specificStep.isShow());
        GeneralAndroidUtilities.findToggleButton(this, stepData.getSettingsLockId()).setChecked(specificStep.isAllowLock());
        Button sizeButton = GeneralAndroidUtilities.findButton(this, stepData.getSettingsSizeId());
        sizeButton.setText(Configuration.stepSizeToText(stepData.getType().isPositive(), specificStep.getStepSize(), false));
        sizeButton.setContentDescription(getString(stepData.getContentDescriptionPrefix()) + Configuration.stepSizeToText(stepData.getType().isPositive(), specificStep.getStepSize(), true));
        // A new listener on each refill replaces the one from the previous pass.
        sizeButton.setOnClickListener(new StepSizeClickListener(stepData));
    }


    /**
     * List-driven choice dialog for buttons whose text is one of a fixed set of strings. It is
     * used for focus-loss action, rewind on pause and button receiver priority. The dialog itself
     * never touches the configuration.
     */
    private class GenericWheelListener implements View.OnClickListener, DialogInterface.OnDismissListener  {

        private final int viewId;
        private final String title;
        private final Object owner;
        /**
         * The list supplied by the caller. The wheel shows its entries in that order, and the
         * button text is looked up in it.
         */
        private final List<String> actionValues;
        private final String label;
        /**
         * Passed to WheelData. Rewind and priority wrap around; focus loss does not.
         */
        private final boolean circular;

        private GenericWheelListener(int viewId, String title, Object owner, List<String> actionValues, String label, boolean circular) {
            this.viewId = viewId;
            this.title = title;
            this.owner = owner;
            this.actionValues = actionValues;
            this.label = label;
            this.circular = circular;
        }

        @Override
        public void onClick(View view) {
            // Open the dialog
            String curValue = GeneralAndroidUtilities.readText(owner, viewId);
            // Text not in the list, such as "12" for rewind seconds, gives -1 from indexOf and
            // opens the wheel on the first entry.
            int index = Math.max(0, actionValues.indexOf(curValue));
            String[] stockArray = new String[actionValues.size()];
            actionValues.toArray(stockArray);

            // The label is shown with the wheel, for example "sec" for rewind. A null label, used
            // for focus loss, gives none.
            WheelDialog.WheelData wheelData = new WheelDialog.WheelData(new ArrayWheelAdapter<String>(stockArray), index, label, circular);
            // This constructor takes no use-spinners flag, unlike the mode listeners.
            WheelDialog wheelDialog = new WheelDialog(SettingsMainActivity.this, GenericWheelListener.this, title, getString(R.string.ok), getString(R.string.cancel), wheelData);
            wheelDialog.show();
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Copies the first returned value onto the button. With no returned values the text is
            // left as it was.
            WheelDialog wheelDialog = (WheelDialog) dialogInterface;
            if (GeneralUtilities.hasData(wheelDialog.getValues())) {
                String actionString = wheelDialog.getValues().get(0);
                Button button = GeneralAndroidUtilities.findButton(owner, viewId);
                button.setText(actionString);
            }
        }
    }

    /**
     * Reads a number-like button text. "off" in any case gives -1, "max" gives Integer.MAX_VALUE,
     * and anything else must be a whole number. If reading or parsing throws, the exception is
     * logged and dValue is returned.
     */
    private int parseInteger(int id, int dValue) {
        int result = dValue;
        try {
            String txt = GeneralAndroidUtilities.readText(this, id).trim();
            // The text is trimmed first, so " Off " also gives -1.
            if (txt.equalsIgnoreCase("off")) {
                result = -1;
            } else if (txt.equalsIgnoreCase("max")) {
                result = Integer.MAX_VALUE;
            } else {
                // Example: "abc" throws NumberFormatException, which is logged, and the stored
                // value is kept.
                result = Integer.valueOf(txt);
            }
        } catch (Exception e) {
            // Logs the view id with the error; the method then returns dValue.
            MainLogger.throwable(e, "Error trying to parse text from view id %d: %s", id, e);
        }
        // Either the parsed value or dValue, never an exception.
        return result;
    }

    /**
     * The inverse of parseInteger: any negative number shows as Off, Integer.MAX_VALUE as Max, and
     * the rest as digits. So -5 shows as Off and is saved as -1.
     */
    private String intToString(int val) {
        return val < 0 ? "Off" : val == Integer.MAX_VALUE ? "Max" : String.valueOf(val);
    }

}
