/*
 * Drives the player's go-to, bookmark and sleep-timer dialogs by clicking their buttons and
 * setting their wheels. It checks the effect through the book position, the chapter label, the
 * library read back from disk and the media player's volume. setUp writes a three-chapter book,
 * saves the scanned library and launches the player with that book loaded through the library
 * screen's result, so each test starts at position 0. open and click idle after the click, and
 * open returns the newest dialog, which is how the tests reach what a button showed. Every media
 * player created is recorded, and the volume checks read the newest one.
 */
package com.solrivan.abp.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrivan.abp.Host;
import com.solrivan.abp.ManagedDialogShadow;
import com.solrivan.abp.Mp3Book;
import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Bookmark;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.filesystem.SerializationFileDal;
import com.solrivan.abp.library.FileScanner;
import com.solrivan.abp.library.ScanData;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.Repository;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

/**
 * The player's dialogs as a user drives them: go to, bookmarks and the sleep timer, on a book of
 * three MP3 chapters of a minute each, in the saved library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class PlayerDialogsTest {

    /**
     * Gives each test a fresh folder for the book files, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Host host = new Host();
    /**
     * The scanned book's key, read from the library in setUp; it is used in the library result and
     * to look the book up again.
     */
    private int key;
    private AudioBookPlayer player;
    /**
     * Added to the sensor manager in setUp, so a shake can be sent to whatever listener the sleep
     * timer registers.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    /**
     * Filled by the create listener in creation order; volume() reads the last entry.
     */
    private final List<ShadowMediaPlayer> mediaPlayers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Three chapters of 60 each; the go-to test treats them as one minute apiece, spanning 0
        // to 60000, 60000 to 120000 and 120000 to 180000 ms.
        File books = host.putOnExternalStorage(Mp3Book.write(tmp.newFolder("Book"), "Book", "Author", null, 60, 60, 60));
        Library library = new Library();
        FileScanner.scanFolder(library, books, new ScanData(), new FileScanner.FolderScanListener() {
            public void notifyFileScanned() {
            }

            public boolean isKeepRunning() {
                return true;
            }
        });
        key = library.getBooksAsList().get(0).getKey();
        new SerializationFileDal(new Configuration().getLibraryFolder(RuntimeEnvironment.getApplication()), true).saveEntireLibrary(library);
        // A phone is used by touch, has an accelerometer and plays through media players.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        shadowOf(sensors()).addSensor(accelerometer);
        // The create listener is static on ShadowMediaPlayer, so it is set before launch to catch
        // the player's first media player.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> mediaPlayers.add(shadow));
        player = host.launch();
        shadowOf(player).clickMenuItem(R.id.menu_library);
        Intent libraryIntent = shadowOf(player).getNextStartedActivity();
        // The library screen's result names the book by its key, and the idle of 1000 lets the
        // player load it before a test begins.
        shadowOf(player).receiveResult(libraryIntent, Activity.RESULT_OK, new Intent().putExtra("book", key));
        host.idle(1000);
    }

    private Dialog open(int button) {
        player.findViewById(button).performClick();
        host.idle(0);
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        host.idle(0);
    }

    /**
     * Only sets the wheel, with no idle and no click; the dialog reads it when a button is
     * pressed, so backing out after this changes nothing.
     */
    private static void wheel(Dialog dialog, int id, int index) {
        ((WheelView) dialog.findViewById(id)).setCurrentItem(index);
    }

    /**
     * The position across the whole book, in ms.
     */
    private long position() throws Exception {
        return player.getMediaPlayer().getPositionInBook();
    }

    private Book book() {
        return Repository.getLibrary().getBookByKey(key);
    }

    private String chapter() {
        return ((TextView) player.findViewById(R.id.chapter_name)).getText().toString();
    }

    @Test
    public void gotoMovesToATimeOrAChapterAndBackMovesNothing() throws Exception {
        Dialog dialog = open(R.id.goto_button);
        wheel(dialog, R.id.goto_minute, 2);
        // Backing out after moving a wheel must leave the position at 0.
        dialog.onBackPressed();
        host.idle(0);
        assertEquals(0, position());

        dialog = open(R.id.goto_button);
        // Chapter index 2 is the third chapter: the position becomes its play offset and the label
        // starts with 3/3.
        wheel(dialog, R.id.goto_chapter, 2);
        click(dialog, R.id.goto_chapter_button);
        assertEquals(book().getChapters().get(2).getPlayOffset().getMillis(), position());
        assertTrue(chapter(), chapter().startsWith("3/3"));

        // A new showing starts with no result: the chapter chosen last time no longer wins.
        dialog = open(R.id.goto_button);
        // The wheels open at the current position: at 120000, for example, the minute is 120000 /
        // 60000 = 2 and the second is 120000 / 1000 % 60 = 0.
        assertEquals(position() / 60000, ((WheelView) dialog.findViewById(R.id.goto_minute)).getCurrentItem());
        assertEquals(position() / 1000 % 60, ((WheelView) dialog.findViewById(R.id.goto_second)).getCurrentItem());
        wheel(dialog, R.id.goto_minute, 1);
        wheel(dialog, R.id.goto_second, 30);
        click(dialog, R.id.goto_time_button);
        // 1 minute 30 seconds is 90000 ms, which falls in the second chapter.
        assertEquals(90000, position());
        assertTrue(chapter(), chapter().startsWith("2/3"));

        dialog = open(R.id.goto_button);
        // The chapter wheel follows the current position, index 1 for the second chapter, not the
        // chapter chosen in an earlier showing.
        assertEquals(1, ((WheelView) dialog.findViewById(R.id.goto_chapter)).getCurrentItem());
        // Minute 59 is far past the 180000 ms book; the position lands in chapter 3, within the
        // last second of the end, not beyond it.
        wheel(dialog, R.id.goto_minute, 59);
        click(dialog, R.id.goto_time_button);
        assertTrue(chapter(), chapter().startsWith("3/3"));
        long end = book().getDuration().getMillis();
        assertTrue(position() + " of " + end, position() > end - 1000 && position() < end);
    }

    @Test
    public void gotoUsesSpinnersWhenTheSettingSaysSo() throws Exception {
        // The setting is changed on the live configuration before the dialog opens, and the
        // chapter control is then a Spinner under the same id.
        Repository.getConfiguration().setUseSpinners(true);
        Dialog dialog = open(R.id.goto_button);
        ((Spinner) dialog.findViewById(R.id.goto_chapter)).setSelection(1);
        click(dialog, R.id.goto_chapter_button);
        assertEquals(book().getChapters().get(1).getPlayOffset().getMillis(), position());
    }

    /**
     * Plays for the given time and pauses again; calls add up, so 10000 then 20000 leaves the
     * position at 30000.
     */
    private void playFor(long millis) {
        player.findViewById(R.id.play).performClick();
        host.idle(millis);
        player.findViewById(R.id.play).performClick();
        host.idle(0);
    }

    private void addBookmark(String name) {
        // Adds a bookmark through the full dialog, naming it from its text field.
        Dialog dialog = open(R.id.bookmark_button);
        ((TextView) dialog.findViewById(R.id.bookmark_text)).setText(name);
        click(dialog, R.id.bookmark_add);
    }

    /** Answers the dialog that asks for a bookmark's name. */
    private void name(Dialog input, String name) {
        ((TextView) input.findViewById(R.id.input)).setText(name);
        click(input, R.id.input_yes);
    }

    /** The names of the bookmarks saved with the book, newest first. */
    private List<String> savedBookmarks() throws Exception {
        // Reads the library back from disk, so the check covers what was saved and not only the
        // book in memory.
        Library saved = new SerializationFileDal(new Configuration().getLibraryFolder(player), true).readLibrary();
        List<String> names = new ArrayList<>();
        for (Bookmark bookmark : saved.getBookByKey(key).getUserData().getBookmarks()) {
            names.add(bookmark.getText());
        }
        return names;
    }

    /** The rows of the bookmarks dialog, as they show. */
    private static List<String> rows(Dialog dialog) {
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        // Each row is built by asking the adapter for its view, so every row is read by position,
        // from the top.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.bookmark_position)).getText().toString());
        }
        return rows;
    }

    /** Long-presses a row and picks an item of the menu that opens. */
    private void menu(Dialog dialog, int row, String item) {
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        View view = list.getAdapter().getView(row, null, list);
        // The long-press listener is called directly to pick the row, then showContextMenu opens
        // the menu, which shows as an AlertDialog.
        list.getOnItemLongClickListener().onItemLongClick(list, view, row, row);
        list.showContextMenu();
        host.idle(0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The item is found by its title, which must be in the menu.
        int index = 0;
        while (!item.equals(((MenuItem) menu.getListView().getAdapter().getItem(index)).getTitle())) {
            index++;
        }
        shadowOf(menu).clickOnItem(index);
        host.idle(0);
    }

    @Test
    public void bookmarksAreAddedVisitedRenamedRemovedAndSorted() throws Exception {
        // The position is 10000 when Start is added and 30000 when Later is added.
        playFor(10000);
        addBookmark("Start");
        playFor(20000);
        // The quick bookmark: a long press on the button asks only for the name.
        player.findViewById(R.id.bookmark_button).performLongClick();
        host.idle(0);
        name(ShadowDialog.getLatestDialog(), "Later");

        Dialog dialog = open(R.id.bookmark_button);
        // Rows list newest first with mm:ss positions, and each sort click flips the order.
        assertEquals(Arrays.asList("00:30: Later", "00:10: Start"), rows(dialog));
        click(dialog, R.id.bookmark_sort);
        assertEquals(Arrays.asList("00:10: Start", "00:30: Later"), rows(dialog));
        click(dialog, R.id.bookmark_sort);
        assertEquals(Arrays.asList("00:30: Later", "00:10: Start"), rows(dialog));

        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        // Clicking row 1, Start, moves back to its position; the check drops the milliseconds, so
        // 10000 to 10999 all pass.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        host.idle(0);
        assertEquals(10000, position() / 1000 * 1000);

        dialog = open(R.id.bookmark_button);
        // Renaming row 1 opens a second dialog for the name; the saved order stays Later, then
        // Beginning.
        menu(dialog, 1, "Rename");
        name(ShadowDialog.getLatestDialog(), "Beginning");
        assertEquals(Arrays.asList("Later", "Beginning"), savedBookmarks());
        // Removing row 0, Later, updates both the open dialog's rows and the saved book.
        menu(dialog, 0, "Remove");
        assertEquals(Arrays.asList("00:10: Beginning"), rows(dialog));
        assertEquals(Arrays.asList("Beginning"), savedBookmarks());
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /** The views of a type under a root, in layout order. */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Depth-first with the root before its children, so get(0) is the first match in layout
        // order.
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Opens the sleep timer, picks the item at the index (when given) and presses the button.
     * Returns the item that the dialog opened at.
     */
    private int sleep(Integer index, String button) {
        Dialog dialog = open(R.id.sleep_timer);
        // The timer dialog's controls are found by type and label, not by id: the first WheelView,
        // and any Button whose text equals the label.
        WheelView wheel = views(dialog.getWindow().getDecorView(), WheelView.class).get(0);
        // Read before setCurrentItem, so the return value is the item the dialog opened at.
        int shown = wheel.getCurrentItem();
        if (index != null) {
            wheel.setCurrentItem(index);
        }
        // Every Button with that text is clicked, and nothing is clicked when none matches.
        for (Button b : views(dialog.getWindow().getDecorView(), Button.class)) {
            if (b.getText().toString().equals(button)) {
                b.performClick();
            }
        }
        host.idle(0);
        return shown;
    }

    private float volume() {
        // Only the left channel is read; the fade and the restore both show on it.
        return mediaPlayers.get(mediaPlayers.size() - 1).getLeftVolume();
    }

    private boolean playing() throws Exception {
        return player.getMediaPlayer().isPlaying();
    }

    @Test
    public void aTimerSleepFadesOutThenPausesAndAShakeRestartsIt() throws Exception {
        player.findViewById(R.id.play).performClick();
        // Item 1 sets a timer of about a minute: after the shake, playback still runs at 55000 and
        // has stopped by 61000.
        sleep(1, "Set");
        // At 40000 the fade has begun, with the volume under 1, and it falls further 5000 later.
        host.idle(40000);
        assertTrue(playing());
        float faded = volume();
        assertTrue(String.valueOf(faded), faded < 1f);
        host.idle(5000);
        assertTrue(volume() < faded);

        // An accelerometer reading of 3, 4 and 14 counts as a shake here: the volume returns to 1
        // and the timer starts over from the shake.
        shadowOf(sensors()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{3f, 4f, 14f}).build());
        host.idle(0);
        assertEquals(1f, volume(), 0f);
        host.idle(55000);
        assertTrue("a minute after the shake, not after the start", playing());
        host.idle(6000);
        assertFalse(playing());
        assertEquals(1f, volume(), 0f);

        // The choice is kept, and opens the next time.
        assertEquals(1, sleep(null, "Turn off"));
    }

    @Test
    public void anEndOfChapterSleepPausesAtTheChapterEndAndTurnOffCancels() throws Exception {
        player.findViewById(R.id.play).performClick();
        // Setting a timer and at once turning it off leaves none: 65000 later, past a minute,
        // playback still runs.
        sleep(1, "Set");
        sleep(null, "Turn off");
        host.idle(65000);
        assertTrue(playing());

        // Item 0 pauses at the end of the chapter. After 65000 of play the position is in the
        // second chapter, so its play end offset is the target, and the idle stops 2000 short of
        // it.
        sleep(0, "Set");
        long end = book().getChapters().get(1).getPlayEndOffset().getMillis();
        host.idle(end - position() - 2000);
        assertTrue(playing());
        host.idle(4000);
        assertFalse(playing());
        // Paused within a second of that end, neither earlier nor in the next chapter.
        assertTrue(position() + " at the end " + end, Math.abs(position() - end) < 1000);
    }
}
