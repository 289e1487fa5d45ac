/*
 * Drives LibraryActivity through Host under Robolectric. setUp writes the book folder, puts it on
 * external storage and launches the player. Each test opens the library from the player's menu,
 * most of them add the folder through the file chooser and wait for the scan, and then they read
 * titles and artists from fresh adapter rows. Saved state is checked through Repository's DAL.
 * Dialogs are reached with ShadowDialog.getLatestDialog, so every helper acts on whichever dialog
 * was shown last.
 */
package com.solrivan.abp.library;

import static org.jaudiotagger.audio.mp4.Mp4TestFiles.audioTrak;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.chpl;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.file;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.meta;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.moov;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.solrivan.abp.Host;
import com.solrivan.abp.Mp3Book;
import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.SortCriterion;
import com.solrivan.abp.ds.SortItem;
import com.solrivan.abp.filesystem.FileListActivity;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The library screen as a user works it, opened from the player's menu: a folder of two MP3 books
 * (one of two files) and one M4B is added, then listed, picked, filtered, sorted, rescanned and
 * cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    /**
     * The rule gives each test its own empty folder, so books written in one test never show up in
     * another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Host host;
    private AudioBookPlayer player;
    private File books;

    @Before
    public void setUp() throws Exception {
        File folder = temp.newFolder("books");
        // Each trailing number gives one file of that many seconds, so alpha gets 01.mp3 and
        // 02.mp3 and beta gets only 01.mp3. The rescan test deletes alpha/02.mp3.
        Mp3Book.write(new File(folder, "alpha"), "Alpha Tales", "Ann", null, 9, 9);
        Mp3Book.write(new File(folder, "beta"), "Beta Songs", "Bob", null, 9);
        // The M4B is built in memory from 64 bytes of media data and a moov box with an audio
        // track, two chapters named One and Two starting at 0 and 30000, and metadata giving the
        // title "Gamma Story" and the artist "Cy".
        Files.write(new File(folder, "gamma.m4b").toPath(), file(new byte[64],
                moov(audioTrak(), chpl(new long[] {0, 30000}, "One", "Two"), meta("Gamma Story", "Cy", "g"))));
        host = new Host();
        // The folder's location on external storage is kept, so tests can delete a file from it
        // and compare it with the chooser's saved root.
        books = host.putOnExternalStorage(folder);
        player = host.launch();
    }

    /**
     * Clicks the player's library menu item; follow() hands back the activity that click started,
     * and the cast fails if that is not the library.
     */
    private LibraryActivity openLibrary() {
        shadowOf(player).clickMenuItem(R.id.menu_library);
        return (LibraryActivity) host.follow();
    }

    private FileListActivity openChooser(LibraryActivity library) {
        library.findViewById(R.id.library_add).performClick();
        return (FileListActivity) host.follow();
    }

    /**
     * The row of the chooser that shows the given name.
     */
    private static View chooserRow(FileListActivity chooser, String name) {
        // Each row comes from the adapter with no view to reuse, so every position is checked and
        // not only the rows the ListView has laid out.
        ListView list = chooser.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(text(row, R.id.filelist_name))) {
                return row;
            }
        }
        // Fails the test when no row shows the name, instead of handing back null.
        throw new AssertionError("No row " + name);
    }

    /**
     * Adds the books folder through the file chooser and waits for the scan to end.
     */
    private LibraryActivity openLibraryAndAddBooks() throws Exception {
        LibraryActivity library = openLibrary();
        // The row's choose button adds the folder itself; a click on the row would open the folder
        // instead, as the default-folder test shows.
        chooserRow(openChooser(library), "books").findViewById(R.id.filelist_choose).performClick();
        // The chooser has to have closed and the library has to be in front before the test waits
        // for the scan's progress.
        host.idle(0);
        assertSame(library, host.front());
        host.waitForProgress();
        return library;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The titles (or artists) the list shows, top to bottom.
     */
    private static List<String> rows(LibraryActivity library, int id) {
        // Returns the text of the given view id in each row, in adapter order, so list order and
        // content are checked together.
        ListView list = library.getListView();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return texts;
    }

    private static String latestMessage() {
        // Casts the latest dialog to AlertDialog, so the call fails if the last dialog shown was a
        // progress or custom dialog.
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private void pick(LibraryActivity library, String title) {
        // The position comes from the titles as shown, so the current sort and filter decide which
        // row is clicked.
        shadowOf(library.getListView()).performItemClick(rows(library, R.id.library_title).indexOf(title));
        host.idle(0);
    }

    @Test
    public void addingAFolderListsItsBooksAndBackReturnsWithoutAChoice() throws Exception {
        LibraryActivity library = openLibrary();
        // With nothing scanned yet, the empty view is visible and the top text shows the first
        // empty-library message.
        assertEquals(View.VISIBLE, library.findViewById(android.R.id.empty).getVisibility());
        assertEquals(library.getString(R.string.empty_library_message1), text(library.getWindow().getDecorView(), R.id.top_text));
        // Back from the empty library returns to the player without choosing anything.
        library.onBackPressed();
        host.idle(0);
        assertSame(player, host.front());

        library = openLibraryAndAddBooks();
        // The latest dialog is still the scan's ProgressDialog, so no alert was shown after the
        // scan.
        assertTrue("no error or warning to report", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(Arrays.asList("Alpha Tales", "Beta Songs", "Gamma Story"), rows(library, R.id.library_title));
        assertEquals(Arrays.asList("Ann", "Bob", "Cy"), rows(library, R.id.library_artist));
        assertEquals(library.getString(R.string.entire_library), text(library.getWindow().getDecorView(), R.id.library_playlist_title));
        // The reading goes through the DAL, so this checks that the three books were written to
        // storage and not only listed.
        assertEquals("saved", 3, Repository.getFileDal().readLibrary().getSize());

        library.onBackPressed();
        host.idle(0);
        assertSame(player, host.front());
        // Leaving with Back after the scan still loads no book into the player.
        assertEquals(player.getString(R.string.no_book_loaded_message), text(player.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void theScanReleasesThePlayersItReadsLengthsWith() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Records the shadow of every MediaPlayer created from here on, which includes those the
        // scan uses to read lengths.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
        openLibraryAndAddBooks();
        // At least one player per book is expected; the check uses at least three rather than an
        // exact count.
        assertTrue(players.size() >= 3);
        for (ShadowMediaPlayer scanned : players) {
            // END is the MediaPlayer state after release(), so each player the scan made must have
            // been released.
            assertEquals(ShadowMediaPlayer.State.END, scanned.getState());
        }
    }

    @Test
    public void pickingABookLoadsItInThePlayer() throws Exception {
        pick(openLibraryAndAddBooks(), "Beta Songs");
        assertSame(player, host.front());
        // The player's own title and artist views show the picked book, not just the library row.
        assertEquals("Beta Songs", text(player.getWindow().getDecorView(), R.id.title));
        assertEquals("Bob", text(player.getWindow().getDecorView(), R.id.artist));
    }

    @Test
    public void filterShowsTheBooksMatchingAWordAndClearShowsAll() throws Exception {
        LibraryActivity library = openLibraryAndAddBooks();
        library.findViewById(R.id.library_filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filter_input)).setText("gamma");
        dialog.findViewById(R.id.filter_set).performClick();
        host.idle(0);
        // The lowercase word "gamma" matches the title "Gamma Story", so the filter ignores case.
        assertEquals(Arrays.asList("Gamma Story"), rows(library, R.id.library_title));
        // The library shows the active filter word next to the list.
        assertEquals("gamma", text(library.getWindow().getDecorView(), R.id.library_current_filter));

        library.findViewById(R.id.library_filter).performClick();
        // Clearing in a newly opened filter dialog brings back all three books.
        ShadowDialog.getLatestDialog().findViewById(R.id.filter_clear).performClick();
        host.idle(0);
        assertEquals(3, rows(library, R.id.library_title).size());
    }

    @Test
    public void sortByTitleDescendingReversesTheListAndIsSaved() throws Exception {
        LibraryActivity library = openLibraryAndAddBooks();
        shadowOf(library).clickMenuItem(R.id.library_menu_sort);
        Dialog sort = ShadowDialog.getLatestDialog();
        // The wheel's entry 0 is "no level", so each criterion sits one place past its ordinal.
        chooseOnWheel(sort, R.id.sort_level_1, SortCriterion.TITLE.ordinal() + 1);
        // The second level is turned to "no level", so exactly one sort item is saved.
        chooseOnWheel(sort, R.id.sort_level_2, 0);
        // The level button shows the chosen criterion's label after the wheel closes.
        assertEquals("Title", ((Button) sort.findViewById(R.id.sort_level_1)).getText().toString());
        ((ToggleButton) sort.findViewById(R.id.sort_direction_1)).setChecked(false);
        sort.findViewById(R.id.sort_menu_submit).performClick();

        // With title descending the order becomes Gamma, Beta, Alpha, the reverse of the list
        // after the scan.
        assertEquals(Arrays.asList("Gamma Story", "Beta Songs", "Alpha Tales"), rows(library, R.id.library_title));
        // The unchecked direction toggle is saved as false beside TITLE, and the level set to "no
        // level" adds nothing.
        assertEquals(Arrays.asList(new SortItem(SortCriterion.TITLE, false)),
                Repository.getConfigurationDal().readConfiguration(library).getLibrarySortItems());
    }

    /**
     * Opens the wheel of a sort level, turns it to the given entry (0 is "no level") and presses OK.
     */
    private void chooseOnWheel(Dialog sort, int level, int index) {
        // Clicking the level button opens the wheel dialog, which becomes the latest dialog.
        sort.findViewById(level).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) wheel.getWindow().getDecorView();
        // Uses the first WheelView found depth-first under the decor view.
        find(root, WheelView.class).get(0).setCurrentItem(index);
        // Every button labelled OK is clicked; the loop does not stop after the first one.
        for (Button button : find(root, Button.class)) {
            if (button.getText().toString().equals(wheel.getContext().getString(R.string.ok))) {
                button.performClick();
            }
        }
        host.idle(0);
    }

    /**
     * Collects the view itself and then its descendants, depth-first, in child order.
     */
    private static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    @Test
    public void rescanAfterDeletingAFileReportsTheChangeAndThePlayerDropsThatBook() throws Exception {
        // Alpha is loaded first, so the player holds the book that is about to lose a file.
        pick(openLibraryAndAddBooks(), "Alpha Tales");
        assertEquals("Alpha Tales", text(player.getWindow().getDecorView(), R.id.title));
        LibraryActivity library = openLibrary();
        // The assertion makes sure the file is really gone before the rescan.
        assertTrue(new File(books, "alpha/02.mp3").delete());

        shadowOf(library).clickMenuItem(R.id.library_menu_rescan_library);
        host.waitForProgress();
        // The first rescan sees the deleted file and reports a change.
        assertEquals(library.getString(R.string.message_rescan_library_change), latestMessage());
        // Every book is checked: after the deletion alpha has one file left, and beta and gamma
        // had one each.
        for (Book book : Repository.getLibrary().getBooksAsList()) {
            assertEquals("Alpha Tales keeps one file", 1, book.getFiles().size());
        }
        // Alpha stays in the library with its remaining file, so three books are still listed.
        assertEquals(3, rows(library, R.id.library_title).size());
        // The player no longer shows Alpha after its files changed.
        assertEquals(player.getString(R.string.no_book_loaded_message), text(player.getWindow().getDecorView(), R.id.title));

        // A second rescan with nothing changed reports no change.
        shadowOf(library).clickMenuItem(R.id.library_menu_rescan_library);
        host.waitForProgress();
        assertEquals(library.getString(R.string.message_rescan_library_no_change), latestMessage());
    }

    @Test
    public void clearEmptiesTheLibraryAndThePlayerDropsItsBook() throws Exception {
        // Gamma is loaded first, so clearing the library must also unload the player's book.
        pick(openLibraryAndAddBooks(), "Gamma Story");
        LibraryActivity library = openLibrary();
        shadowOf(library).clickMenuItem(R.id.library_menu_clear_library);
        // Clearing asks first; nothing is removed until the positive button is clicked.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(library.getString(R.string.prompt_clear_library), latestMessage());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(0);

        assertEquals(0, library.getListAdapter().getCount());
        assertEquals(View.VISIBLE, library.findViewById(android.R.id.empty).getVisibility());
        assertEquals(library.getString(R.string.empty_library_message1), text(library.getWindow().getDecorView(), R.id.top_text));
        // The cleared library is also what the DAL now reads back.
        assertEquals(0, Repository.getFileDal().readLibrary().getSize());
        assertEquals(player.getString(R.string.no_book_loaded_message), text(player.getWindow().getDecorView(), R.id.title));
    }

    @Test
    public void setAsDefaultMakesTheShownFolderTheChoosersSavedRoot() throws Exception {
        LibraryActivity library = openLibrary();
        FileListActivity chooser = openChooser(library);
        // A click on the row itself opens the folder, and the header then shows the folder's
        // absolute path.
        chooserRow(chooser, "books").performClick();
        assertEquals(books.getAbsolutePath(), text(chooser.getWindow().getDecorView(), R.id.filelist_folder));
        chooser.findViewById(R.id.filelist_set_default).performClick();

        // The root is set both in the configuration held in memory and in the saved one.
        assertEquals(books, Repository.getConfiguration().getLibraryMainFolder());
        assertEquals(books, Repository.getConfigurationDal().readConfiguration(chooser).getLibraryMainFolder());
        // The confirmation message has the folder formatted into it.
        assertEquals(chooser.getString(R.string.root_folder_message, books), latestMessage());
        chooser.onBackPressed();
        host.idle(0);
        // A new chooser starts at the saved root, so the file gamma.m4b inside it is listed;
        // chooserRow throws if it is not there.
        chooserRow(openChooser(library), "gamma.m4b");
    }
}
