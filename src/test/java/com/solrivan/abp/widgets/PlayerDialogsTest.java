package com.solrivan.abp.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.solrivan.abp.Host;
import com.solrivan.abp.ManagedDialogShadow;
import com.solrivan.abp.Mp3Book;
import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.ds.Book;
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

import java.io.File;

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
}
