/*
 * Checks the library's rules directly, with no screens: BookSorter as a comparator over lists of
 * books, Book.isMatchFilter, and Library.addBook merging under the Configuration held in
 * Repository. @Before puts in a fresh default Configuration, so the merge settings one test
 * changes do not carry over into the next.
 */
package com.solrivan.abp.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.ds.AudioFormat;
import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Chapter;
import com.solrivan.abp.ds.Duration;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.ds.SolrivanFile;
import com.solrivan.abp.ds.SortCriterion;
import com.solrivan.abp.ds.SortItem;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the library screen rests on: the order of its books, its filter, and the merging of
 * scanned files into books.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    @Before
    public void freshConfiguration() {
        // The merge test turns setMergeMp3 and setMergeAny off, so every test needs a default
        // configuration again.
        Repository.setConfiguration(new Configuration());
    }

    /**
     * A book of one file and one chapter, as the scanner makes it.
     */
    private static Book book(String title, String artist, AudioFormat format, String path, int track) {
        Book book = new Book();
        book.setTitle(title);
        book.setArtist(artist);
        book.setFormat(format);
        book.setDuration(new Duration(60000L));
        File file = new File(path);
        // The track number is passed to the chapter, so merged files can be put in order by it
        // rather than by when they were added.
        book.getChapters().put(0, new Chapter(track, null, file.getName(), new SolrivanFile(file, format),
                new Duration(0L), new Duration(60000L), null, null));
        book.addFile(file);
        return book;
    }

    /**
     * Sorts a copy, so the same input order is used for each call; Collections.sort is stable, so
     * books the comparator ties keep their input order.
     */
    private static List<String> sortedTitles(List<Book> books, SortItem... items) {
        List<Book> sorted = new ArrayList<Book>(books);
        Collections.sort(sorted, new LibraryActivity.BookSorter(Arrays.asList(items)));
        List<String> titles = new ArrayList<String>();
        for (Book book : sorted) {
            titles.add(book.getTitle());
        }
        return titles;
    }

    @Test
    public void bookSorterLetsLaterLevelsDecideOnlyTiesEachInItsOwnDirection() {
        List<Book> books = Arrays.asList(
                book("Beta", "Ann", AudioFormat.MP3, "/a/b.mp3", 1),
                book("Gamma", "Bob", AudioFormat.MP3, "/a/g.mp3", 1),
                book("Alpha", "Ann", AudioFormat.MP3, "/a/a.mp3", 1));

        // Author descending puts Bob's Gamma first; Ann's two books tie on author, and title
        // ascending then places Alpha before Beta.
        assertEquals(Arrays.asList("Gamma", "Alpha", "Beta"), sortedTitles(books,
                new SortItem(SortCriterion.AUTHOR, false), new SortItem(SortCriterion.TITLE, true)));
        // Author ascending puts Ann's books first, title descending orders them Beta then Alpha,
        // and Bob's Gamma comes last.
        assertEquals(Arrays.asList("Beta", "Alpha", "Gamma"), sortedTitles(books,
                new SortItem(SortCriterion.AUTHOR, true), new SortItem(SortCriterion.TITLE, false)));
        // All titles differ, so title descending decides every pair and author is never needed.
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), sortedTitles(books,
                new SortItem(SortCriterion.TITLE, false), new SortItem(SortCriterion.AUTHOR, true)));
        // With no items every pair ties, and the stable sort keeps the input order Beta, Gamma,
        // Alpha.
        assertEquals("no level keeps the order", Arrays.asList("Beta", "Gamma", "Alpha"), sortedTitles(books));
    }

    @Test
    public void filterMatchesPartOfTheTitleOrTheArtistInAnyCase() {
        Book book = book("The Long Road", "Ann Smith", AudioFormat.MP3, "/a/r.mp3", 1);
        // "long" matches part of "The Long Road" and "SMITH" matches the artist, so matching
        // ignores case.
        assertTrue(book.isMatchFilter("long"));
        assertTrue(book.isMatchFilter("SMITH"));
        assertFalse(book.isMatchFilter("Bob"));

        // A null artist must not make the filter fail; only the title is then matched.
        book.setArtist(null);
        assertTrue("no artist: the title alone", book.isMatchFilter("road"));
        assertFalse(book.isMatchFilter("smith"));
    }

    @Test
    public void filesOfOneTitleAndFormatMergeIntoOneBookAsTheSettingsAllow() {
        Library library = new Library();
        int alpha = library.addBook(book("Alpha", "Ann", AudioFormat.MP3, "/books/alpha/2.mp3", 2));
        // Same title, artist, format and folder: the second file joins the first book and the same
        // key is returned, even though its track 1 comes after track 2.
        assertEquals(alpha, library.addBook(book("Alpha", "Ann", AudioFormat.MP3, "/books/alpha/1.mp3", 1)));
        Book merged = library.getBookByKey(alpha);
        assertEquals(2, merged.getFiles().size());
        // Two 60000 ms files add up to 120000 ms.
        assertEquals(120000, merged.getDuration().getMillis());
        // Track 1 becomes chapter 0 though it was added second, and chapter 1 starts at 60000, the
        // length of the chapter before it.
        assertEquals("chapters follow their track numbers", "1.mp3", merged.getChapters().get(0).getName());
        assertEquals(60000, merged.getChapters().get(1).getPlayOffset().getMillis());

        // Same title and artist in another format gives a new book.
        assertNotEquals("another format", alpha, library.addBook(book("Alpha", "Ann", AudioFormat.MP4, "/books/a.m4b", 1)));
        // The same MP3 details under /podcasts rather than /books/alpha give a new book.
        assertNotEquals("a podcast", alpha, library.addBook(book("Alpha", "Ann", AudioFormat.MP3, "/podcasts/a/3.mp3", 3)));
        Repository.getConfiguration().setMergeMp3(false);
        // With MP3 merging off, a file that would otherwise join Alpha becomes a new book.
        assertNotEquals("MP3 merging off", alpha, library.addBook(book("Alpha", "Ann", AudioFormat.MP3, "/books/alpha/4.mp3", 4)));
        Repository.getConfiguration().setMergeMp3(true);
        Repository.getConfiguration().setMergeAny(false);
        // MP3 merging is back on but merging in general is off, and the file still becomes its own
        // book.
        assertNotEquals("all merging off", alpha, library.addBook(book("Alpha", "Ann", AudioFormat.MP3, "/books/alpha/5.mp3", 5)));
        // The merged Alpha plus the four separate books gives five.
        assertEquals(5, library.getSize());
    }
}
