/*
 * Works Library, EditPlaylistDialog and SerializationFileDal directly, without Host. @Before
 * points Repository at a DAL on a new temporary folder and at an empty library, and book() both
 * builds a book and adds it to that library. Covers and backups are then checked through the files
 * they leave on disk.
 */
package com.solrivan.abp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Image;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.ds.Playlist;
import com.solrivan.abp.filesystem.ActionResult;
import com.solrivan.abp.filesystem.SerializationFileDal;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under the library's playlists, covers and backups: a playlist renamed to a taken name,
 * the clean-up of covers no book uses, and the restore of a zip that holds no library.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryToolsRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The DAL is kept, so tests can save, read and restore through it directly as well as through
     * Repository.
     */
    private SerializationFileDal fileDal;

    @Before
    public void setUp() throws Exception {
        fileDal = new SerializationFileDal(temp.newFolder("base"), true);
        Repository.setFileDal(fileDal);
        // A new library for each test, which book() then adds to.
        Repository.setLibrary(new Library());
    }

    /**
     * Adds the given images to the book's user data before adding the book to the library in
     * Repository, so the library sees them from the start.
     */
    private static Book book(String title, Image... userImages) {
        Book book = new Book();
        book.setTitle(title);
        book.getUserData().getImages().addAll(Arrays.asList(userImages));
        Repository.getLibrary().addBook(book);
        return book;
    }

    @Test
    public void aPlaylistRenamedToATakenNameGetsTheNextFreeNumberAndAnUnchangedNameStays() {
        Library library = Repository.getLibrary();
        library.getPlaylists().add(new Playlist("Favourites"));
        // "Favourites[1]" is taken as well, so the next free name for "Favourites" is
        // "Favourites[2]".
        library.getPlaylists().add(new Playlist("Favourites[1]"));
        Playlist other = new Playlist("Other");
        library.getPlaylists().add(other);
        // A plain activity that is set up is enough as the dialog's context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // First "Favourites" is taken and becomes "Favourites[2]"; then typing that name again,
        // which the playlist now has, leaves it unchanged.
        for (String typed : new String[] {"Favourites", "Favourites[2]"}) {
            EditPlaylistDialog dialog = new EditPlaylistDialog(activity);
            dialog.setPlaylist(other);
            // createDialogData is called after setPlaylist and before show, so the dialog is
            // filled from the playlist being edited.
            dialog.createDialogData();
            dialog.show();
            ((EditText) dialog.findViewById(com.solrivan.abp.trial.R.id.edit_playlist_new_name)).setText(typed);
            dialog.findViewById(com.solrivan.abp.trial.R.id.edit_playlist_ok).performClick();
            assertEquals("Favourites[2]", other.getName());
        }
    }

    @Test
    public void coversNoBookUsesAreDeletedOnlyFromTheLibrarysOwnFolder() throws Exception {
        // Two covers saved with GeneralUtilities; the test treats these as files in the library's
        // own folder.
        Image shared = GeneralUtilities.createAndSaveImage(new byte[] {1, 2, 3}, "jpg");
        Image own = GeneralUtilities.createAndSaveImage(new byte[] {4, 5, 6}, "jpg");
        File outsideFile = temp.newFile("cover.jpg");
        Files.write(outsideFile.toPath(), new byte[] {7, 8, 9});
        // A cover whose file lies in the test's temporary folder, outside the DAL's base folder.
        Image outside = new Image(GeneralUtilities.generateMd5FromFile(outsideFile), outsideFile, null, 0, 3);
        Book removed = book("Removed", shared, own, outside);
        // Kept refers to the shared cover through a separate Image with the same md5 and file, so
        // the use is found without sharing the object.
        book("Kept", new Image(shared.getMd5(), shared.getFile(), null, 0, 3));

        // The book is removed before the clean-up, so only the books that remain count as users of
        // its covers.
        Repository.getLibrary().removeBook(removed);
        Repository.getLibrary().deleteUnusedImages(removed.getAllBookImages());
        assertTrue("another book uses it", shared.getFile().exists());
        assertFalse("no book uses it", own.getFile().exists());
        assertTrue("not the library's file", outsideFile.exists());
    }

    @Test
    public void restoringAZipWithoutALibraryFailsAndKeepsTheLibraryAndTheSafetyBackup() throws Exception {
        book("Kept");
        // Saved first, so storage holds one book before the restore is tried.
        fileDal.saveEntireLibrary(Repository.getLibrary());
        Library current = Repository.getLibrary();
        File zip = temp.newFile("covers-only.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The zip holds only an image entry under /images and no library data.
            out.putNextEntry(new ZipEntry("/images/3_abc.jpg"));
            out.write(new byte[] {1, 2, 3});
        }

        // The failed result still names the safety backup made before the restore, and that file
        // must remain.
        ActionResult result = fileDal.restore(zip);
        assertFalse(result.isSuccessful());
        assertTrue("the safety backup is kept", result.getFile().exists());
        // The library held in memory is the same object, so the failed restore replaced nothing.
        assertSame(current, Repository.getLibrary());
        // The saved library still holds its one book.
        assertEquals(1, fileDal.readLibrary().getSize());
    }
}
