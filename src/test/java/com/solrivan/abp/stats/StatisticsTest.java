/*
 * Drives the app end to end under Robolectric. An MP3 book of 252 s is scanned and saved as the
 * library, the player is launched, book 1 is picked through the library screen, and it plays for
 * two minutes of the test clock. The statistics screen is then opened and its tables read. It is
 * reset through its confirmation dialog, and its enable switch is turned off, with the stored
 * statistics and configuration read back from storage.
 */
package com.solrivan.abp.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solrivan.abp.Host;
import com.solrivan.abp.Mp3Book;
import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.conf.ConfigurationDal;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.filesystem.FileSerializationStatisticsDal;
import com.solrivan.abp.filesystem.SerializationFileDal;
import com.solrivan.abp.library.FileScanner;
import com.solrivan.abp.library.ScanData;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Listening time collected while a book plays, shown on the statistics screen and cleared by its
 * reset. StatisticsManager reads the system clock, so it is instrumented to follow the test's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.solrivan.abp.stats.StatisticsManager")
public class StatisticsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Host host = new Host();

    /** The value beside the label in a table, or of its last row when label is null. */
    private static String value(Activity activity, int tableId, String label) {
        TableLayout table = activity.findViewById(tableId);
        // Every row is visited without stopping, so a later match overwrites an earlier one; a
        // null label therefore yields the last row, and null is returned when no row matches.
        String value = null;
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof TableRow) {
                TableRow row = (TableRow) table.getChildAt(i);
                if (label == null || label.equals(((TextView) row.getChildAt(0)).getText().toString())) {
                    value = ((TextView) row.getChildAt(1)).getText().toString();
                }
            }
        }
        return value;
    }

    @Test
    public void twoMinutesPlayedShowTodayAndInTheWeekUntilReset() throws Exception {
        Library library = new Library();
        FileScanner.scanFolder(library, host.putOnExternalStorage(Mp3Book.write(tmp.newFolder("Book"), "The Book", "An Author", null, 252)),
                new ScanData(), new FileScanner.FolderScanListener() {
                    public void notifyFileScanned() {
                    }

                    public boolean isKeepRunning() {
                        return true;
                    }
                });
        // The scan result is saved into the configured library folder before launch, so the player
        // finds book 1 there.
        new SerializationFileDal(new Configuration().getLibraryFolder(RuntimeEnvironment.getApplication()), true).saveEntireLibrary(library);
        AudioBookPlayer player = host.launch();
        shadowOf(player).clickMenuItem(R.id.menu_library);
        // Answers the library screen as if book 1 were chosen; the second of idle before play lets
        // the load finish.
        shadowOf(player).receiveResult(shadowOf(player).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("book", 1));
        host.idle(1000);
        player.findViewById(R.id.play).performClick();
        // Two minutes of test clock between play and pause give the 02:00 checked below; the
        // further second passes while paused and adds nothing.
        host.idle(120000);
        player.findViewById(R.id.play).performClick();
        host.idle(1000);

        shadowOf(player).clickMenuItem(R.id.menu_statistics);
        Activity stats = host.follow();
        assertEquals("02:00", value(stats, R.id.stats_table_general, stats.getString(R.string.stats_general_today)));
        assertEquals("today is the past week's last day", "02:00", value(stats, R.id.stats_table_week, null));

        // The reset only asks first; the positive button of the dialog it shows confirms it.
        stats.findViewById(R.id.stats_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the reset run before the table and the stored total are read.
        host.idle(0);
        assertEquals("00:00", value(stats, R.id.stats_table_general, stats.getString(R.string.stats_general_today)));
        assertEquals(0, new FileSerializationStatisticsDal(GeneralAndroidUtilities.getInternalStorageFolder(stats))
                .readListeningStatistics().getTotalDuration());

        // Collection was on, so one click turns it off, and the change is saved in the
        // configuration.
        stats.findViewById(R.id.stats_enabled).performClick();
        assertFalse(new ConfigurationDal().readConfiguration(stats).isCollectStatistics());
    }
}
