/*
 * Drives the library's tools through Host, with ManagedDialogShadow added as a Robolectric shadow.
 * setUp writes three MP3 books, alpha with two 9-second files, and a covers folder with one 120 by
 * 180 PNG per title. It then scans the files straight into Repository's library with FileScanner
 * instead of going through the chooser, saves the library, sets the covers folder in the
 * configuration and opens the library screen. Tests that search for covers start a
 * CoverSearchServer on the covers folder, and @After stops it.
 */
package com.solrivan.abp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.solrivan.abp.Host;
import com.solrivan.abp.ManagedDialogShadow;
import com.solrivan.abp.Mp3Book;
import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Image;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.filesystem.FileListActivity;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.Repository;

import coversearch.CoverSearchServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The library's playlists, book information, book editing with covers, cover download, backup and
 * restore, as a user works them: a library of three MP3 books, and a folder of cover images named
 * after them that the stand-in cover search server searches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class LibraryToolsTest {

    /**
     * The titles in list order, which also name the cover files and are the rows expected when all
     * books are shown.
     */
    private static final List<String> TITLES = Arrays.asList("Alpha Tales", "Beta Songs", "Gamma Story");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Host host;
    private AudioBookPlayer player;
    private LibraryActivity library;
    private File covers;
    private CoverSearchServer server;

    @Before
    public void setUp() throws Exception {
        File folder = temp.newFolder("books");
        Mp3Book.write(new File(folder, "alpha"), "Alpha Tales", "Ann", null, 9, 9);
        Mp3Book.write(new File(folder, "beta"), "Beta Songs", "Bob", null, 9);
        Mp3Book.write(new File(folder, "gamma"), "Gamma Story", "Cy", null, 9);
        covers = temp.newFolder("covers");
        for (int i = 0; i < TITLES.size(); i++) {
            BufferedImage image = new BufferedImage(120, 180, BufferedImage.TYPE_INT_RGB);
            // The red part is 60 times the index, so the covers are filled with red 0, 60 and 120
            // and their contents, and so their md5s, differ.
            image.setRGB(0, 0, 120, 180, Collections.nCopies(120 * 180, new Color(60 * i, 90, 200).getRGB())
                    .stream().mapToInt(Integer::intValue).toArray(), 0, 120);
            ImageIO.write(image, "png", new File(covers, TITLES.get(i) + ".png"));
        }
        host = new Host();
        File books = host.putOnExternalStorage(folder);
        player = host.launch();
        // Each file is scanned on its own into the library in Repository; alpha's two files merge
        // into one book, which the info test sees as two chapters.
        for (String name : new String[] {"alpha/01.mp3", "alpha/02.mp3", "beta/01.mp3", "gamma/01.mp3"}) {
            FileScanner.scanFile(Repository.getLibrary(), new File(books, name), new ScanData());
        }
        // Saved, so the DAL's copy matches the library before any test runs.
        Repository.getFileDal().saveEntireLibrary(Repository.getLibrary());
        // The add-image chooser opens in this folder, which is why the cover PNGs are listed
        // there.
        Repository.getConfiguration().setCoversMainFolder(covers);
        library = openLibrary();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private LibraryActivity openLibrary() {
        shadowOf(player).clickMenuItem(R.id.menu_library);
        return (LibraryActivity) host.follow();
    }

    /**
     * The text of a view in an activity, a dialog or a row.
     */
    private static String text(Object owner, int id) {
        // Anything that is not a View, such as an activity or a dialog, is looked up through
        // GeneralAndroidUtilities.findViewById.
        View view = owner instanceof View ? ((View) owner).findViewById(id) : GeneralAndroidUtilities.findViewById(owner, id);
        return ((TextView) view).getText().toString();
    }

    private static View row(ListView list, int position) {
        // Asks the adapter for the row with no view to reuse, so any position can be read,
        // including rows not laid out.
        return list.getAdapter().getView(position, null, list);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < library.getListView().getAdapter().getCount(); i++) {
            titles.add(text(row(library.getListView(), i), R.id.library_title));
        }
        return titles;
    }

    private View row(String title) {
        // Finds the row by its position among the titles shown, so sort and playlist decide it.
        return row(library.getListView(), rows().indexOf(title));
    }

    private static Book book(Library library, String title) {
        for (Book book : library.getBooksAsList()) {
            if (book.getTitle().equals(title)) {
                return book;
            }
        }
        throw new AssertionError("No book " + title);
    }

    /**
     * Answers the question in front with yes.
     */
    private void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's effects on the library and the player take place before the test checks
        // them.
        host.idle(0);
    }

    private static String latestMessage() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /**
     * Picks the playlist in the select dialog, or creates it by name when it is not listed.
     */
    private void selectPlaylist(String name) {
        // Opens the playlist select dialog; its first entry must always be the entire library.
        library.findViewById(R.id.library_playlist_select).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.select_playlist_playlists);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(library.getString(R.string.entire_library), items.get(0));
        if (items.contains(name)) {
            shadowOf(list).performItemClick(items.indexOf(name));
        } else {
            // An unknown name goes through the create-new entry, whose text input dialog then
            // takes the name.
            shadowOf(list).performItemClick(items.indexOf(library.getString(R.string.item_create_new_playlist)));
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.input)).setText(name);
            input.findViewById(R.id.input_yes).performClick();
        }
        host.idle(0);
    }

    /**
     * Checks exactly the given books in the edit dialog of the current playlist and presses OK.
     */
    private void editPlaylist(String... titles) {
        library.findViewById(R.id.library_playlist_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Deselecting all first means only the given titles end up checked, whatever the playlist
        // held before.
        dialog.findViewById(R.id.edit_playlist_deselect_all).performClick();
        ListView books = dialog.findViewById(R.id.edit_playlist_books);
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            String item = (String) books.getAdapter().getItem(i);
            // Compares the text after the first slash with the titles; an item with no slash is
            // compared whole, since indexOf gives -1 and substring(0) is the full text.
            if (Arrays.asList(titles).contains(item.substring(item.indexOf('/') + 1))) {
                shadowOf(books).performItemClick(i);
            }
        }
        dialog.findViewById(R.id.edit_playlist_ok).performClick();
        host.idle(0);
    }

    @Test
    public void aNewPlaylistIsSelectedEmptyAndTheEntireLibraryShowsAllAgain() throws Exception {
        // Editing is disabled while the entire library is shown.
        assertFalse(library.findViewById(R.id.library_playlist_edit).isEnabled());
        // Back on the new name's prompt, then on the list, creates nothing.
        library.findViewById(R.id.library_playlist_select).performClick();
        Dialog select = ShadowDialog.getLatestDialog();
        ListView list = select.findViewById(R.id.select_playlist_playlists);
        // The last entry is the one that creates a new playlist; cancelling its name prompt and
        // then the list must leave no playlist behind.
        shadowOf(list).performItemClick(list.getAdapter().getCount() - 1);
        ShadowDialog.getLatestDialog().cancel();
        select.cancel();
        host.idle(0);
        assertTrue(Repository.getLibrary().getPlaylists().isEmpty());

        selectPlaylist("Favourites");
        // The new playlist is selected right away and, being empty, shows no rows and the
        // empty-playlist message.
        assertEquals("Favourites", text(library, R.id.library_playlist_title));
        assertEquals(0, rows().size());
        assertEquals(library.getString(R.string.empty_playlist_message1), text(library, R.id.top_text));
        assertTrue(library.findViewById(R.id.library_playlist_edit).isEnabled());

        // Picks the entire library by its listed text, so all three titles show again.
        selectPlaylist(library.getString(R.string.entire_library));
        assertEquals(TITLES, rows());
        selectPlaylist("Favourites");
        // Reselecting is saved, since the DAL reads Favourites back as the current playlist.
        assertEquals("Favourites", Repository.getFileDal().readLibrary().getCurrentPlaylist().getName());
        // Selecting an existing name picks it and does not create a second playlist.
        assertEquals(1, Repository.getLibrary().getPlaylists().size());
    }

    @Test
    public void editingAPlaylistChoosesItsBooksAndDeletingItShowsTheEntireLibrary() throws Exception {
        selectPlaylist("Favourites");
        // Only the checked books show while the playlist is selected.
        editPlaylist("Alpha Tales", "Beta Songs");
        assertEquals(Arrays.asList("Alpha Tales", "Beta Songs"), rows());
        editPlaylist("Beta Songs");
        assertEquals(Arrays.asList("Beta Songs"), rows());
        Library saved = Repository.getFileDal().readLibrary();
        // The saved playlist holds exactly Beta's key, so the second edit removed Alpha rather
        // than adding to it.
        assertEquals(Collections.singleton(book(saved, "Beta Songs").getKey()),
                saved.getPlaylistByName("Favourites").getBooks());

        library.findViewById(R.id.library_playlist_edit).performClick();
        // Deleting the playlist asks first, and yes() confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_playlist_delete).performClick();
        yes();
        assertEquals(library.getString(R.string.entire_library), text(library, R.id.library_playlist_title));
        assertEquals(TITLES, rows());
        assertTrue(Repository.getFileDal().readLibrary().getPlaylists().isEmpty());
    }

    @Test
    public void theInfoButtonShowsTheBooksDetailsChaptersAndFiles() {
        // The row's info button opens the book's details screen.
        row("Alpha Tales").findViewById(R.id.library_info).performClick();
        BookDataActivity info = (BookDataActivity) host.follow();
        assertEquals("Alpha Tales", text(info, R.id.bookdata_value_title));
        assertEquals("Ann", text(info, R.id.bookdata_value_artist));
        // 00:18 is alpha's two 9-second files together.
        assertEquals("Duration 00:18", text(info, R.id.bookdata_value_duration));
        ListView chapters = info.findViewById(R.id.bookdata_middle_tab);
        // The chapter list stays hidden until its tab, the second one, is clicked.
        assertEquals(View.GONE, chapters.getVisibility());
        info.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(View.VISIBLE, chapters.getVisibility());
        assertEquals(2, chapters.getAdapter().getCount());
        // The second chapter is labelled "2/2: 2" and lasts 00:09, one file's length.
        assertEquals("2/2: 2", text(row(chapters, 1), R.id.bookinfo_left_text));
        assertEquals("00:09", text(row(chapters, 1), R.id.bookinfo_right_text));
        ListView files = info.findViewById(R.id.bookdata_right_tab);
        // The files tab lists 01.mp3 first, labelled 1 of 2.
        assertEquals("1/2 01.mp3", text(row(files, 0), R.id.bookinfo_left_text));
        info.onBackPressed();
        host.idle(0);
        // Back from the details returns to the library screen.
        assertEquals(library, host.front());
    }

    private BookEditActivity openEditor(String title) {
        row(title).findViewById(R.id.library_edit).performClick();
        return (BookEditActivity) host.follow();
    }

    @Test
    public void editingABookChangesItsFieldsAndCoversAndDeletesARemovedDownload() throws Exception {
        // Port 80 is passed to the server the editor's image search will reach.
        server = CoverSearchServer.start(covers, 80);
        BookEditActivity edit = openEditor("Alpha Tales");
        assertEquals("Alpha Tales", text(edit, R.id.bookedit_value_title));
        ((TextView) edit.findViewById(R.id.bookedit_value_title)).setText("Alpha Tales Revised");
        ((TextView) edit.findViewById(R.id.bookedit_value_year)).setText("1999");

        // Adding an image opens the file chooser in the configured covers folder.
        edit.findViewById(R.id.bookedit_add_image).performClick();
        FileListActivity chooser = (FileListActivity) host.follow();
        ListView files = chooser.getListView();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (text(row(files, i), R.id.filelist_name).equals("Beta Songs.png")) {
                // The choose button on the row picks that file as the cover.
                row(files, i).findViewById(R.id.filelist_choose).performClick();
            }
        }
        host.idle(0);
        Gallery gallery = edit.findViewById(R.id.bookedit_cover_gallery);
        // The gallery selects the cover just added.
        assertEquals(new File(covers, "Beta Songs.png"), ((Image) gallery.getSelectedItem()).getFile());

        // The search finds one image, new to the book, and the gallery grows to two with the
        // download selected.
        edit.findViewById(R.id.bookedit_search_image).performClick();
        assertEquals("1 image found (1 new)", ShadowToast.getTextOfLatestToast());
        assertEquals(2, gallery.getAdapter().getCount());
        Image downloaded = (Image) gallery.getSelectedItem();
        // The download has the same md5 as the PNG named after the book's title, and it is stored
        // as a file of its own.
        assertEquals(GeneralUtilities.generateMd5FromFile(new File(covers, "Alpha Tales.png")), downloaded.getMd5());
        assertTrue(downloaded.getFile().exists());

        // Removes the selected image, the download, once the question is answered yes.
        edit.findViewById(R.id.bookedit_remove_image).performClick();
        yes();
        assertEquals(1, gallery.getAdapter().getCount());
        edit.findViewById(R.id.bookedit_submit).performClick();
        host.idle(0);

        assertEquals(Arrays.asList("Alpha Tales Revised", "Beta Songs", "Gamma Story"), rows());
        // Submitting deletes the file of the removed download, while the chosen cover outside
        // stays in use.
        assertFalse("the removed download is deleted", downloaded.getFile().exists());
        Book saved = book(Repository.getFileDal().readLibrary(), "Alpha Tales Revised");
        // The year typed as text is saved as the Integer 1999.
        assertEquals(Integer.valueOf(1999), saved.getYear());
        assertEquals(1, saved.getUserData().getImages().size());
        assertEquals(new File(covers, "Beta Songs.png"), saved.getUserData().getImages().get(0).getFile());
        // The library held in memory also counts one usable image for the edited book.
        assertEquals(1, book(Repository.getLibrary(), "Alpha Tales Revised").getUsableImages().size());
    }

    @Test
    public void aLongPressOnAFolderInTheCoverChooserChoosesNothing() throws Exception {
        // An empty subfolder gives the chooser a folder row next to the cover files.
        assertTrue(new File(covers, "more").mkdir());
        openEditor("Alpha Tales").findViewById(R.id.bookedit_add_image).performClick();
        FileListActivity chooser = (FileListActivity) host.follow();
        ListView files = chooser.getListView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            names.add(text(row(files, i), R.id.filelist_name));
        }
        // The list reuses the row of a file for the folder, as when scrolling.
        View recycled = files.getChildAt(names.indexOf("Beta Songs.png"));
        // A long press on the folder row, built on the recycled view of a file row, must not
        // choose anything, and the chooser stays open.
        files.getAdapter().getView(names.indexOf("more"), recycled, files).performLongClick();
        assertFalse(chooser.isFinishing());
    }

    @Test
    public void aBookRemovedThroughItsLongPressMenuLeavesTheLibraryAndThePlayer() throws Exception {
        // Clicking Gamma loads it into the player, which comes to the front, so the library is
        // opened again afterwards.
        shadowOf(library.getListView()).performItemClick(rows().indexOf("Gamma Story"));
        host.idle(0);
        assertEquals("Gamma Story", text(player, R.id.title));
        library = openLibrary();

        // getChildAt uses the title's position directly, which holds while the rows laid out start
        // at the top of the list.
        library.getListView().getChildAt(rows().indexOf("Gamma Story")).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // The second entry of the long-press menu must be the book edit item.
        assertEquals(library.getString(R.string.book_edit), menu.getListView().getAdapter().getItem(1).toString());
        shadowOf(menu).clickOnItem(1);
        // In the editor that opens, removing the book asks first, and yes() confirms.
        host.follow().findViewById(R.id.bookedit_remove).performClick();
        yes();
        assertEquals(Arrays.asList("Alpha Tales", "Beta Songs"), rows());
        assertEquals(2, Repository.getFileDal().readLibrary().getSize());
        // The player unloads the removed book it was playing.
        assertEquals(player.getString(R.string.no_book_loaded_message), text(player, R.id.title));
    }

    @Test
    public void downloadCoversGivesEachBookWithoutACoverTheOneNamedAfterIt() throws Exception {
        // The server answers the covers download with images from the covers folder.
        server = CoverSearchServer.start(covers, 80);
        shadowOf(library).clickMenuItem(R.id.library_menu_download_covers);
        host.waitForProgress();
        // The finished message has both of its counts formatted as 3.
        assertEquals(library.getString(R.string.download_covers_finished_message, 3, 3), latestMessage());
        Library saved = Repository.getFileDal().readLibrary();
        for (String title : TITLES) {
            List<Image> images = book(saved, title).getUserData().getImages();
            // Each book gets exactly one image, with the same md5 as the PNG named after its
            // title.
            assertEquals(1, images.size());
            assertEquals(GeneralUtilities.generateMd5FromFile(new File(covers, title + ".png")), images.get(0).getMd5());
        }

        // Every book now has a cover, so a second run only says no download is needed and shows no
        // progress.
        shadowOf(library).clickMenuItem(R.id.library_menu_download_covers);
        assertEquals(library.getString(R.string.download_covers_not_required), latestMessage());
    }

    @Test
    public void aBackupBringsTheBooksBackAfterTheLibraryWasCleared() throws Exception {
        // Creates a backup named "before" through the dialog's edit field and first button; the
        // list then shows that one backup.
        shadowOf(library).clickMenuItem(R.id.library_menu_backup_restore);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("before");
        dialog.findViewById(android.R.id.button1).performClick();
        ListView backups = dialog.findViewById(android.R.id.list);
        assertEquals(1, backups.getAdapter().getCount());
        assertEquals("before", text(row(backups, 0), android.R.id.text1));
        // The dialog and its list stay in the variables, and the restore below acts on them, so
        // the menu must show this same dialog again.
        dialog.cancel();

        shadowOf(library).clickMenuItem(R.id.library_menu_clear_library);
        yes();
        // The clear is confirmed and the list is empty before the restore.
        assertEquals(0, rows().size());

        shadowOf(library).clickMenuItem(R.id.library_menu_backup_restore);
        // Restores the first backup, confirms, and waits for the restore's progress to end.
        shadowOf(backups).performItemClick(0);
        yes();
        host.waitForProgress();
        // The backup dialog is closed by the restore, and all three books are listed and saved
        // again.
        assertFalse(dialog.isShowing());
        assertEquals(TITLES, rows());
        assertEquals(3, Repository.getFileDal().readLibrary().getSize());

        // With the base folder moved to internal storage, the backup menu only shows a message
        // that backups are not allowed.
        Repository.getFileDal().changeBaseFolder(GeneralAndroidUtilities.getInternalStorageFolder(library), false);
        shadowOf(library).clickMenuItem(R.id.library_menu_backup_restore);
        assertEquals(library.getString(R.string.disallow_backup_restore), latestMessage());
    }
}
