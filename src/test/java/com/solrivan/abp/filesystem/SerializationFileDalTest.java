/*
 * Round-trips a Library through SerializationFileDal on a new temporary folder per test. One test
 * builds two books, a saved play position, two playlists and a current playlist, saves them with
 * one DAL instance and reads them back with a second instance on the same folder, so the checks
 * cover what was written to the folder. The other test reads a folder that holds nothing.
 */
package com.solrivan.abp.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrivan.abp.ds.AudioFormat;
import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Duration;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.ds.Playlist;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library with its books, playlists and user data, written and read back as the app keeps it.
 */
@RunWith(RobolectricTestRunner.class)
public class SerializationFileDalTest {

    /**
     * Builds an unsaved book with the given title and length in milliseconds, a fixed artist and
     * the MP3 format, so the books differ only in title and length.
     */
    private static Book book(String title, long millis) {
        Book book = new Book();
        book.setTitle(title);
        book.setArtist("An Author");
        book.setFormat(AudioFormat.MP3);
        book.setDuration(new Duration(millis));
        return book;
    }

    @Test
    public void savedLibraryReadsBackWithPlaylistsAndPositions() throws Exception {
        File folder = Files.createTempDirectory("abp").toFile();
        Library library = new Library();
        int first = library.addBook(book("First", 60000));
        int second = library.addBook(book("Second", 90000));
        // The position goes on the second book only, so reading it back shows that user data stays
        // with its own book key and is not just taken from the first book.
        library.getBookByKey(second).getUserData().setLastPosition(new Duration(30000L));
        Playlist favourites = new Playlist("Favourites");
        favourites.getBooks().add(second);
        library.getPlaylists().add(favourites);
        library.getPlaylists().add(new Playlist("Empty"));
        library.setCurrentPlaylist(favourites);

        // A second DAL instance does the reading, so the library that comes back must have been
        // rebuilt from what the first instance wrote.
        new SerializationFileDal(folder, true).saveEntireLibrary(library);
        Library read = new SerializationFileDal(folder, true).readLibrary();

        assertEquals(2, read.getSize());
        assertEquals("First", read.getBookByKey(first).getTitle());
        assertEquals(30000, read.getBookByKey(second).getUserData().getLastPosition().getMillis());
        assertEquals(2, read.getPlaylists().size());
        assertEquals("Favourites", read.getCurrentPlaylist().getName());
        assertTrue(read.getCurrentPlaylist().getBooks().contains(second));
    }

    @Test
    public void missingLibraryFileGivesAnEmptyLibraryWithNoPlaylist() throws Exception {
        // A fresh temporary folder holds no library file; reading it must give an empty library
        // with no current playlist rather than fail.
        Library read = new SerializationFileDal(Files.createTempDirectory("abp").toFile(), true).readLibrary();
        assertEquals(0, read.getSize());
        assertNull(read.getCurrentPlaylist());
    }
}
