/*
 * Drives the player into the settings screen through its menu, the way a user would, and checks
 * what Save, Reset, Cancel and Back leave behind. Host launches the player, follows the activity a
 * click starts and runs pending work with idle. Each test sets player through host.launch before
 * it calls openSettings. saveLibrary writes books into a temporary folder, scans them into a
 * Library and serializes it into the folder a default configuration names, so the player finds the
 * library when it launches.
 */
package com.solrivan.abp.conf;

import static com.solrivan.abp.conf.WheelDialogPicker.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solrivan.abp.Host;
import com.solrivan.abp.Mp3Book;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.ds.SortCriterion;
import com.solrivan.abp.ds.SortItem;
import com.solrivan.abp.filesystem.SerializationFileDal;
import com.solrivan.abp.library.FileScanner;
import com.solrivan.abp.library.LibraryActivity;
import com.solrivan.abp.library.ScanData;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings screen opened from the player's menu, as a user works it: what Save changes on the
 * player, what Reset, Cancel and Back leave, the library sort order and the library's location.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFromPlayerTest {

    /**
     * JUnit creates the temporary folder before each test and deletes it afterwards, so book
     * folders never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Host host = new Host();
    /**
     * Null until a test calls host.launch; openSettings and the menu clicks depend on it.
     */
    private AudioBookPlayer player;

    /**
     * The cast fails with a ClassCastException if the menu item opens any other activity.
     */
    private SettingsMainActivity openSettings() {
        shadowOf(player).clickMenuItem(R.id.menu_settings);
        return (SettingsMainActivity) host.follow();
    }

    /**
     * After the click, host.idle(0) gives work posted by the click a chance to run before the test
     * checks any results.
     */
    private void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.idle(0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This overload reads views inside a list row rather than in an activity.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Puts a one-chapter book of each title on the external storage and saves them in the library
     * on the SD card, as a library scan does. Returns the library's folder.
     */
    private File saveLibrary(String... titles) throws Exception {
        Library library = new Library();
        for (String title : titles) {
            // Each title gets its own folder on the external storage, and that folder is what gets
            // scanned.
            File folder = host.putOnExternalStorage(Mp3Book.write(tmp.newFolder(title), title, "An Author", null, 9));
            // The listener's isKeepRunning always returns true, so the scan is never cut short.
            FileScanner.scanFolder(library, folder, new ScanData(), new FileScanner.FolderScanListener() {
                public void notifyFileScanned() {
                }

                public boolean isKeepRunning() {
                    return true;
                }
            });
        }
        // A default Configuration names the SD card folder, the location the settings screen shows
        // before any move.
        File sdCard = new Configuration().getLibraryFolder(RuntimeEnvironment.getApplication());
        new SerializationFileDal(sdCard, true).saveEntireLibrary(library);
        return sdCard;
    }

    @Test
    public void savedStepSizeRotationAndSpeedShowOnThePlayerAndResetThenCancelKeepsThem() {
        // Storing a configuration with the step size hidden before launch makes the player start
        // with the small-step text invisible.
        Configuration before = new Configuration();
        before.setShowStepSize(false);
        Repository.setConfiguration(before);
        Repository.persistConfiguration(Robolectric.setupActivity(Activity.class));
        player = host.launch();
        assertEquals(View.INVISIBLE, player.findViewById(R.id.text_small_step_back).getVisibility());

        SettingsMainActivity settings = openSettings();
        // Picking 0 and 20 on the size wheels saves 20000 ms, which the player then shows as "-20
        // sec".
        pick(settings, R.id.settings_ssb_size, "0", "20");
        // Turns step-size display back on, so after Save the small-step text becomes visible.
        settings.findViewById(R.id.settings_show_step_size).performClick();
        pick(settings, R.id.settings_display_mode, "Landscape");
        pick(settings, R.id.settings_default_speed, "1.5");
        pick(settings, R.id.settings_show_notification, "Always");
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification before Save, so the one counted after Save comes from the new setting.
        assertEquals(0, shadowOf(notifications).size());
        press(settings, R.id.settings_submit);

        assertSame(player, host.front());
        assertEquals(View.VISIBLE, player.findViewById(R.id.text_small_step_back).getVisibility());
        assertEquals("-20 sec", text(player, R.id.text_small_step_back));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        assertEquals("the service took the new settings", 1, shadowOf(notifications).size());
        Configuration saved = new ConfigurationDal().readConfiguration(player);
        assertEquals(20000, saved.getSmallBack().getStepSize());
        assertEquals(1.5, saved.getDefaultSpeedRatio(), 1e-9);

        // Reset changes only what the screen shows ("-10 sec", "Dynamic"); Cancel then leaves the
        // saved 20000 ms and Landscape in place.
        settings = openSettings();
        assertEquals("-20 sec", text(settings, R.id.settings_ssb_size));
        press(settings, R.id.settings_reset);
        assertEquals("-10 sec", text(settings, R.id.settings_ssb_size));
        assertEquals("Dynamic", text(settings, R.id.settings_display_mode));
        press(settings, R.id.settings_cancel);
        assertEquals(20000, Repository.getConfiguration().getSmallBack().getStepSize());
        assertSame(Configuration.DisplayMode.LANDSCAPE, Repository.getConfiguration().getDisplayMode());

        // Back after picking Portrait must leave both the stored mode and the player's orientation
        // at Landscape.
        settings = openSettings();
        pick(settings, R.id.settings_display_mode, "Portrait");
        settings.onBackPressed();
        host.idle(0);
        assertSame(Configuration.DisplayMode.LANDSCAPE, Repository.getConfiguration().getDisplayMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
    }

    @Test
    public void sortOrderSetInSettingsSortsTheLibraryAndRemovedLevelsStayRemoved() throws Exception {
        saveLibrary("Alpha", "Gamma");
        player = host.launch();
        press(openSettings(), R.id.settings_submit);
        SettingsMainActivity settings = openSettings();
        // Level one becomes Title, its direction flips and level two is set to N/A, so only one
        // sort item is stored: TITLE with false.
        pick(settings, R.id.sort_level_1, "Title");
        settings.findViewById(R.id.sort_direction_1).performClick();
        pick(settings, R.id.sort_level_2, "N/A");
        press(settings, R.id.settings_submit);

        assertEquals(Collections.singletonList(new SortItem(SortCriterion.TITLE, false)),
                new ConfigurationDal().readConfiguration(player).getLibrarySortItems());
        shadowOf(player).clickMenuItem(R.id.menu_library);
        ListView list = ((LibraryActivity) host.follow()).getListView();
        // Gamma comes before Alpha because the flipped direction sorts titles descending.
        assertEquals("Gamma", text(list.getAdapter().getView(0, null, list), R.id.library_title));
        assertEquals("Alpha", text(list.getAdapter().getView(1, null, list), R.id.library_title));
        // Closes the library so the menu click that follows reaches the player again.
        host.front().finish();
        host.idle(0);

        // Reopening shows level two as N/A, so a removed level stays removed.
        settings = openSettings();
        assertEquals("Title", text(settings, R.id.sort_level_1));
        assertEquals("N/A", text(settings, R.id.sort_level_2));
    }

    @Test
    public void theLibraryMovesToInternalStorageAndBackWithItsBook() throws Exception {
        File sdCard = saveLibrary("The Book");
        player = host.launch();
        File internal = GeneralAndroidUtilities.getInternalStorageFolder(player);

        SettingsMainActivity settings = openSettings();
        assertEquals(player.getString(R.string.data_storage_sdcard), text(settings, R.id.settings_library_location));
        // Clicking the location button toggles it to internal storage before Save.
        settings.findViewById(R.id.settings_library_location).performClick();
        press(settings, R.id.settings_submit);

        // After the move the file DAL uses the internal folder, the library there holds its one
        // book, library.dat is gone from the SD card and the dialog names the new path.
        assertEquals(internal, Repository.getFileDal().getBaseFolder());
        assertEquals(1, new SerializationFileDal(internal, false).readLibrary().getSize());
        assertFalse(new File(sdCard, "library.dat").exists());
        assertTrue(lastMessage().contains(internal.getPath()));

        // The same toggle and Save move the library back, and the book keeps its title under key
        // 1.
        settings = openSettings();
        settings.findViewById(R.id.settings_library_location).performClick();
        press(settings, R.id.settings_submit);

        assertEquals(sdCard, Repository.getFileDal().getBaseFolder());
        assertEquals("The Book", new SerializationFileDal(sdCard, true).readLibrary().getBookByKey(1).getTitle());
        assertFalse(new File(internal, "library.dat").exists());
    }

    /**
     * The latest dialog is cast to AlertDialog, so the helper fails if any other kind of dialog
     * was shown last.
     */
    private static String lastMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }
}
