package com.solrivan.abp.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Host host = new Host();
    private int key;
    private AudioBookPlayer player;

    @Before
    public void setUp() throws Exception {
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
        // A phone is used by touch.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        player = host.launch();
        shadowOf(player).clickMenuItem(R.id.menu_library);
        Intent libraryIntent = shadowOf(player).getNextStartedActivity();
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

    private static void wheel(Dialog dialog, int id, int index) {
        ((WheelView) dialog.findViewById(id)).setCurrentItem(index);
    }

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
        dialog.onBackPressed();
        host.idle(0);
        assertEquals(0, position());

        dialog = open(R.id.goto_button);
        wheel(dialog, R.id.goto_chapter, 2);
        click(dialog, R.id.goto_chapter_button);
        assertEquals(book().getChapters().get(2).getPlayOffset().getMillis(), position());
        assertTrue(chapter(), chapter().startsWith("3/3"));

        // A new showing starts with no result: the chapter chosen last time no longer wins.
        dialog = open(R.id.goto_button);
        assertEquals(position() / 60000, ((WheelView) dialog.findViewById(R.id.goto_minute)).getCurrentItem());
        assertEquals(position() / 1000 % 60, ((WheelView) dialog.findViewById(R.id.goto_second)).getCurrentItem());
        wheel(dialog, R.id.goto_minute, 1);
        wheel(dialog, R.id.goto_second, 30);
        click(dialog, R.id.goto_time_button);
        assertEquals(90000, position());
        assertTrue(chapter(), chapter().startsWith("2/3"));

        dialog = open(R.id.goto_button);
        assertEquals(1, ((WheelView) dialog.findViewById(R.id.goto_chapter)).getCurrentItem());
        wheel(dialog, R.id.goto_minute, 59);
        click(dialog, R.id.goto_time_button);
        assertTrue(chapter(), chapter().startsWith("3/3"));
        long end = book().getDuration().getMillis();
        assertTrue(position() + " of " + end, position() > end - 1000 && position() < end);
    }

    @Test
    public void gotoUsesSpinnersWhenTheSettingSaysSo() throws Exception {
        Repository.getConfiguration().setUseSpinners(true);
        Dialog dialog = open(R.id.goto_button);
        ((Spinner) dialog.findViewById(R.id.goto_chapter)).setSelection(1);
        click(dialog, R.id.goto_chapter_button);
        assertEquals(book().getChapters().get(1).getPlayOffset().getMillis(), position());
    }

    private void playFor(long millis) {
        player.findViewById(R.id.play).performClick();
        host.idle(millis);
        player.findViewById(R.id.play).performClick();
        host.idle(0);
    }

    private void addBookmark(String name) {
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
        list.getOnItemLongClickListener().onItemLongClick(list, view, row, row);
        list.showContextMenu();
        host.idle(0);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        int index = 0;
        while (!item.equals(((MenuItem) menu.getListView().getAdapter().getItem(index)).getTitle())) {
            index++;
        }
        shadowOf(menu).clickOnItem(index);
        host.idle(0);
    }

    @Test
    public void bookmarksAreAddedVisitedRenamedRemovedAndSorted() throws Exception {
        playFor(10000);
        addBookmark("Start");
        playFor(20000);
        // The quick bookmark: a long press on the button asks only for the name.
        player.findViewById(R.id.bookmark_button).performLongClick();
        host.idle(0);
        name(ShadowDialog.getLatestDialog(), "Later");

        Dialog dialog = open(R.id.bookmark_button);
        assertEquals(Arrays.asList("00:30: Later", "00:10: Start"), rows(dialog));
        click(dialog, R.id.bookmark_sort);
        assertEquals(Arrays.asList("00:10: Start", "00:30: Later"), rows(dialog));
        click(dialog, R.id.bookmark_sort);
        assertEquals(Arrays.asList("00:30: Later", "00:10: Start"), rows(dialog));

        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        host.idle(0);
        assertEquals(10000, position() / 1000 * 1000);

        dialog = open(R.id.bookmark_button);
        menu(dialog, 1, "Rename");
        name(ShadowDialog.getLatestDialog(), "Beginning");
        assertEquals(Arrays.asList("Later", "Beginning"), savedBookmarks());
        menu(dialog, 0, "Remove");
        assertEquals(Arrays.asList("00:10: Beginning"), rows(dialog));
        assertEquals(Arrays.asList("Beginning"), savedBookmarks());
    }
}
