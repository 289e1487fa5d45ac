/*
 * Keeps the book collection in a map sorted by integer key, together with the playlists and the
 * current playlist. addBook merges a scanned book into an existing one with the same title and
 * format when configuration allows it, and otherwise stores it under a new or existing key.
 * Serialization writes a version number first, and readObject saves it in the static
 * readLibraryVersion before reading the books. Chapter and Image read that static value to decide
 * which optional fields their streams carry. setChapterShorthandNames rebuilds the transient
 * chapter shorthands, and getNextBook walks books in configured sort order, limited to the current
 * playlist.
 */
package com.solrivan.abp.ds;

import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.library.LibraryActivity;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Library implements Serializable {
    public static final String PODCAST_FOLDER_NAME = "podcast";
    static final long serialVersionUID = 12345678900007L;

    /**
     * Shared by all instances and overwritten by every readObject, so it describes the most
     * recently read stream rather than any one library.
     */
    private static int readLibraryVersion = Repository.ORIG_LIBRARY_VERSION;
    /**
     * The highest key handed out by addBook. New keys come from ++maxUsedKey, so an empty library
     * gives key 1 first. Keys already set on books do not raise this value.
     */
    private int maxUsedKey = 0;
    private SortedMap<Integer, Book> books = new TreeMap<Integer, Book>();
    private Playlist currentPlaylist = null;
    private List<Playlist> playlists = new ArrayList<Playlist>();

    /**
     * Returns the key under which the data now lives. When merging is allowed, the first book in
     * key order with an equal title and the same format absorbs the new one through mergeData, its
     * key is returned, and the new object is not stored. Otherwise a book without a key gets the
     * next key, and a book that already has a key replaces any map entry with that key.
     */
    public int addBook(Book book) {
        Book existingBook = null;
        Configuration conf = Repository.getConfiguration();
        boolean allowMerge = computeAllowMerge(book, conf);
        MainLogger.debug("Allow merge for %s is %s", book.getTitle(), allowMerge);

        if (allowMerge) {
            for (Book candidate : getBooksAsList()) {
                if (candidate.getTitle().equals(book.getTitle()) && candidate.getFormat() == book.getFormat()) {
                    existingBook = candidate;
                    break;
                }
            }
        }

        int resultKey;
        if (existingBook == null) {
            if (book.getKey() == null) {
                book.setKey(++maxUsedKey);
            }

            MainLogger.info("Adding new scanned book %s to library", book.getTitle());
            books.put(book.getKey(), book);
            resultKey = book.getKey();
        } else {
            MainLogger.info("Merging scanned book %s into library", existingBook.getTitle());
            existingBook.mergeData(book);
            resultKey = existingBook.getKey();
        }
        return resultKey;
    }

    /**
     * Starts from mergeAny and ANDs in the MP3 or MP4 flag, so other formats depend on mergeAny
     * alone. A book counts as a podcast if any file's parent folder path, lowercased, contains
     * "podcast" (for example /sdcard/Podcasts/show/ep1.mp3). In that case mergePodcasts must also
     * be true.
     */
    private boolean computeAllowMerge(Book book, Configuration conf) {
        boolean allowMerge = conf.isMergeAny();

        if (book.getFormat() == AudioFormat.MP3)
            allowMerge &= conf.isMergeMp3();
        else if (book.getFormat() == AudioFormat.MP4)
            allowMerge &= conf.isMergeMp4();

        boolean isPodcast = false;
        for (File f : book.getFiles()) {
            if (f.getParentFile() != null && f.getParentFile().getAbsolutePath().toLowerCase().contains(PODCAST_FOLDER_NAME)) {
                isPodcast = true;
                break;
            }
        }

        if (isPodcast)
            allowMerge &= conf.isMergePodcasts();

        return allowMerge;
    }

    /**
     * Scans a copy of the values in key order and returns null when no book has the key.
     */
    public Book getBookByKey(int key) {
        for (Book book : getBooksAsList()) {
            if (book.getKey() == key)
                return book;
        }
        return null;
    }

    /**
     * Returns a new list in ascending key order, so callers may reorder it or remove from it
     * without touching the map. getBooks, by contrast, returns the live map.
     */
    public List<Book> getBooksAsList() {
        return new ArrayList<Book>(books.values());
    }

    public SortedMap<Integer, Book> getBooks() {
        return books;
    }

    /**
     * Empties only the books; maxUsedKey, the playlists and the current playlist stay, so later
     * keys keep counting up.
     */
    public void clear() {
        books.clear();
    }

    public void removeBook(Book book) {
        books.remove(book.getKey());
    }

    public int getMaxUsedKey() {
        return maxUsedKey;
    }

    public void setMaxUsedKey(int maxUsedKey) {
        this.maxUsedKey = maxUsedKey;
    }

    /**
     * Any candidate not referenced by a book is matched through Image.equals, that is, by md5. Its
     * file is deleted only when the file layer reports it as private to the application; other
     * files are just logged. Candidates still referenced are left alone.
     */
    public void deleteUnusedImages(Collection<Image> images) {
        Set<Image> usedImages = new HashSet<Image>();
        for (Book b : getBooksAsList()) {
            usedImages.addAll(b.getAllBookImages());
        }

        MainLogger.debug("Checking images to remove, got %d used images in books", usedImages.size());

        for (Image candidate : images) {
            if (!usedImages.contains(candidate)) {
                File file = candidate.getFile();
                if (Repository.getFileDal().isApplicationPrivateFile(file)) {
                    boolean success = file.delete();
                    MainLogger.debug("Deleting unused image from file %s, success is %s", file, success);
                } else {
                    MainLogger.debug("Not deleting unused image from file %s, not a user file", file);
                }
            }
        }
    }

    public Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public void setCurrentPlaylist(Playlist currentPlaylist) {
        this.currentPlaylist = currentPlaylist;
    }

    public int getSize() {
        return books.size();
    }

    /**
     * Raise LIBRARY_VERSION whenever the stream layout changes, and gate the new reads in readObject on it.
     * The current playlist is stored by name, with "" meaning none.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        int ver = Repository.LIBRARY_VERSION;
        MainLogger.info("Starting serializing library. Version is %d", ver);
        // The version goes first because readObject must store it before reading the books, whose
        // Chapter and Image entries check it.
        out.writeInt(ver);
        out.writeInt(maxUsedKey);
        out.writeObject(books);
        out.writeUTF(currentPlaylist != null ? currentPlaylist.getName() : "");
        out.writeObject(playlists);
    }

    @SuppressWarnings({"unchecked"})
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Set before the books are read, so the nested Chapter and Image readObject calls see this
        // stream's version.
        readLibraryVersion = in.readInt();
        MainLogger.info("Starting deserializing library. Version is %d", readLibraryVersion);
        maxUsedKey = in.readInt();
        books = (SortedMap<Integer, Book>) in.readObject();

        // Playlists must be read before the saved name can be resolved, because getPlaylistByName
        // searches them. A name with no match leaves currentPlaylist null. Streams older than
        // LIBRARY_VERSION_15 end after the books.
        if (readLibraryVersion >= Repository.LIBRARY_VERSION_15) {
            String name = in.readUTF();
            playlists = (List<Playlist>) in.readObject();

            if (GeneralUtilities.hasData(name)) {
                currentPlaylist = getPlaylistByName(name);
            }
        } else {
            playlists = new ArrayList<Playlist>();
            currentPlaylist = null;
        }
    }

    /**
     * Lets tests set the version that Chapter and Image readObject check, without reading a
     * stream.
     */
    public static void testSetReadLibraryVersion(int readLibraryVersion) {
        Library.readLibraryVersion = readLibraryVersion;
    }

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    /**
     * Returns the first playlist whose name equals the argument, or null.
     */
    public Playlist getPlaylistByName(String name) {
        for (Playlist playlist : playlists) {
            if (playlist.getName().equals(name)) {
                return playlist;
            }
        }
        return null;
    }

    /**
     * Removes only the first playlist with that name and reports whether one was found;
     * currentPlaylist is not changed.
     */
    public boolean removePlaylistByName(String name) {
        for (Iterator<Playlist> iterator = playlists.iterator(); iterator.hasNext(); ) {
            Playlist playlist = iterator.next();
            if (playlist.getName().equals(name)) {
                iterator.remove();
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the given list itself, so later changes the caller makes to it show up here.
     */
    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }

    public void moveFiles(File oldFolder, File newFolder) {
        for (Book b : getBooksAsList()) {
            b.moveFiles(oldFolder, newFolder);
        }
    }

    public static int getReadLibraryVersion() {
        return readLibraryVersion;
    }

    /**
     * Shorthand names are transient, so they are null after loading until this runs. For each
     * book, the common prefix and suffix of its chapter names are cut from every name longer than
     * both together. If the prefix is "Chapter " and the suffix is empty, "Chapter 12" becomes
     * "12". Books with neither a prefix nor a suffix are skipped.
     */
    public void setChapterShorthandNames() {
        for (Book b : getBooksAsList()) {
            try {
                List<String> names = new ArrayList<String>();
                for (Chapter chapter : b.getChapters().values()) {
                    names.add(chapter.getName());
                }

                String prefix = GeneralUtilities.getCommonPrefix(names);
                String suffix = GeneralUtilities.getCommonSuffix(names);
                if (!GeneralUtilities.hasData(prefix) && !GeneralUtilities.hasData(suffix)) {
                    // no common prefix or suffix
                    continue;
                }

                int prefixLength = prefix.length();
                int suffixLength = suffix.length();
                for (Chapter chapter : b.getChapters().values()) {
                    String name = chapter.getName();
                    // A name no longer than prefix plus suffix would leave an empty or invalid
                    // range, so it keeps whatever shorthand it already had.
                    if (GeneralUtilities.hasData(name) && name.length() > (prefixLength + suffixLength)) {
                        String shorthandName = name.substring(prefixLength, name.length() - suffixLength);
                        chapter.setShorthandName(shorthandName);
                    }
                }
            } catch (Exception e) {
                MainLogger.throwable(e, "Error setting shorthand for book %s: %s", b.getTitle(), e);
                for (Chapter chapter : b.getChapters().values()) {
                    chapter.setShorthandName(null);
                }
            }
        }
    }

    /**
     * Returns the book after the given one in the configured library sort order, counting only
     * books in the current playlist when one is set. The result is null for a null book, for a
     * book not in that filtered list, or for the last book. With sorted books A, B, C, asking
     * after B gives C and asking after C gives null.
     */
    public Book getNextBook(Book book) {
        Book next = null;

        MainLogger.debug("Getting next book after %s, current playlist is %s", AudioBookPlayer.str(book), currentPlaylist == null ? "" : currentPlaylist.getName());

        if (book == null) {
            MainLogger.debug("Cannot get next book, null book supplied");
        } else {
            List<Book> sortedBooks = getBooksAsList();

            if (currentPlaylist != null) {
                // Filtering works on the copy from getBooksAsList, so the map itself is untouched.
                for (Iterator<Book> iterator = sortedBooks.iterator(); iterator.hasNext(); ) {
                    Book b = iterator.next();
                    if (!currentPlaylist.getBooks().contains(b.getKey()))
                        iterator.remove();
                }
            }

            List<SortItem> librarySortItems = Repository.getConfiguration().getLibrarySortItems();
            Collections.sort(sortedBooks, new LibraryActivity.BookSorter(librarySortItems));

            int index = sortedBooks.indexOf(book);
            if (index < 0) {
                MainLogger.debug("Cannot get next book, book wasn't found in list");
            } else if (index >= sortedBooks.size() - 1) {
                MainLogger.debug("No next book, our book is the last one");
            } else {
                next = sortedBooks.get(index + 1);
                MainLogger.debug("Next book is %s", AudioBookPlayer.str(next));
            }
        }

        return next;
    }
}
