/*
 * Walks folders recursively and turns each audio file whose extension is accepted into a Book,
 * then adds it to a Library while recording scanned book keys, warnings and errors in a ScanData.
 * scanFolder calls scanFile for each file. scanFile skips files that a book already holds;
 * otherwise readAudioBookFile reads the tags with jaudiotagger and picks the MP3, MP4 or
 * general-tag parser. When the type is not recognised or the read throws, a fallback measures the
 * duration with MediaPlayer and builds a one-chapter book. Each parser ends with
 * calculateChaptersPlayPositions. The static date format is shared by all calls.
 */
package com.solrivan.abp.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;

import com.solrivan.abp.ds.SolrivanFile;
import com.solrivan.abp.ds.AudioFormat;
import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Chapter;
import com.solrivan.abp.ds.Duration;
import com.solrivan.abp.ds.Image;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.generic.ChapterData;
import org.jaudiotagger.audio.mp3.MP3AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.audio.mp4.Mp4AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;
import org.jaudiotagger.tag.asf.AsfTag;
import org.jaudiotagger.tag.datatype.Artwork;
import org.jaudiotagger.tag.flac.FlacTag;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v11Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v1TagField;
import org.jaudiotagger.tag.mp4.Mp4Tag;
import org.jaudiotagger.tag.vorbiscomment.VorbisCommentTag;

public class FileScanner {

    /**
     * Marker that formatLyrics puts in place of existing CRLF pairs, so that converting lone CR
     * characters does not double them. It contains no regex metacharacters, so it works as a
     * replaceAll pattern.
     */
    private static final String CRLF_PLACEHOLDER = "@_CRLF_@";
    /**
     * Fallback pattern in setYear for years that are not plain integers. For example,
     * "2015-03-01T10:00:00" parses to a date whose calendar year, 2015, is stored.
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * Callback used by scanFolder. It calls notifyFileScanned once per scanned file and checks
     * isKeepRunning after every entry, folders included.
     */
    public interface FolderScanListener {

        void notifyFileScanned();

        boolean isKeepRunning();

    }

    /**
     * Uses the same extension filter and recursion as scanFolder, so the result equals the number
     * of notifyFileScanned calls a full, unaborted scan of an unchanged tree will make.
     * Directories are walked but not counted. A non-directory, an empty folder or an unlistable
     * folder gives 0.
     */
    public static int countFiles(File folder) {
        int count = 0;
        if (folder.isDirectory()) {
            MainLogger.debug("AudioBook Library Scanning folder %s", folder);
            // The filter always accepts directories, so nested folders reach the recursive branch
            // whatever their names.
            File[] files = folder.listFiles(new FileExtensionFilter(Repository.getConfiguration()
                    .getBookFileExtensions()));
            if (files != null && files.length != 0) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        count += countFiles(f);
                    } else {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Depth-first scan in listFiles order. Non-directories are silently ignored. A null listing,
     * meaning an unreadable folder, is skipped without error.
     */
    public static void scanFolder(Library library, File folder, ScanData scanData, FolderScanListener listener) {
        if (folder.isDirectory()) {
            MainLogger.info("AudioBook Library Scanning folder %s", folder);
            File[] files = folder.listFiles(new FileExtensionFilter(Repository.getConfiguration()
                    .getBookFileExtensions()));
            if (files != null) {
                for (File f : files) {
                    if (f.isDirectory()) {
                        scanFolder(library, f, scanData, listener);
                    } else {
                        scanFile(library, f, scanData);
                        listener.notifyFileScanned();
                    }
                    // Checked after subfolders as well as files. When a nested call returns
                    // because of an abort, each enclosing level sees the same false value and
                    // returns too, which stops the whole walk.
                    if (!listener.isKeepRunning()) {
                        MainLogger.warn("Load aborted - stopping");
                        return;
                    }
                }
            }
        }
    }


    /**
     * Looks through every existing book first, so a file already in the library only records that
     * book's key and is never parsed twice. A null result from readAudioBookFile adds nothing
     * here; the reader has already recorded any error.
     */
    public static void scanFile(Library library, File file, ScanData scanData) {
        MainLogger.debug("AudioBook Library Scanning file %s", file);
        for (Book book : library.getBooks().values()) {
            if (book.containsFile(file)) {
                scanData.addScannedBookKey(book.getKey());
                MainLogger.debug("Book %s already contains file %s", book.getTitle(), file);
                return;
            }
        }
        Book book = readAudioBookFile(file, scanData);
        MainLogger.debug("Scanning file %s. Got book %s", file, book == null ? "N/A" : book.getTitle());
        if (book != null) {
            book.addFile(file);
            // The file must be attached before building display images and before addBook, which
            // returns the key recorded in scanData.
            book.buildDisplayImagesList();
            int key = library.addBook(book);
            scanData.addScannedBookKey(key);
            // Recomputed over the whole library after each new book, since a new book can change
            // the short names of others.
            library.setChapterShorthandNames();
        }
    }

    /**
     * Last resort for files the tag parser cannot handle. Only the player-reported duration is
     * known. A result of 1000 ms or less is rejected, and that includes -1 from a failed
     * getDuration. For example, 800 ms gives a warning and null.
     */
    private static Book addAudioBookWithoutParse(File file, ScanData scanData) {
        try {
            int duration = getDuration(file, scanData);

            if (duration > 1000) {
                Duration dur = new Duration(duration);

                Book book = new Book();

                File parentFile = file.getParentFile();
                // No title tags exist here, so the containing folder's name serves as the title. A
                // file with no parent gets "Unknown".
                book.setTitle(parentFile != null ? parentFile.getName() : "Unknown");
                book.setArtist("");

                AudioFormat format = AudioFormat.OTHER;
                book.setFormat(format);
                book.setDuration(dur);

                // One chapter covers the whole file from offset 0. It has no track number, image
                // or lyrics, and its name is the file name.
                Chapter chapter = new Chapter(null, null, file.getName(), new SolrivanFile(file, format), new Duration(0L), new Duration(book.getDuration()), null, null);
                book.getChapters().put(0, chapter);
                book.calculateChaptersPlayPositions();

                return book;
            } else {
                MainLogger.warn("Illegal duration (%d) for file %s - will not be used", duration, file);
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Error reading unknown format file %s: %s", file, e.toString());
            scanData.addError("Error reading file " + file + ": " + e.toString());
        }
        return null;
    }

    /**
     * Returns milliseconds from a prepared MediaPlayer, or -1 on any failure. scanData may be
     * null, as setBookDuration passes, in which case errors are only logged.
     */
    public static int getDuration(File file, ScanData scanData) {
        MediaPlayer player = null;
        boolean prepared = false;
        try {
            MainLogger.debug("Opening %s in player (for parse)", file);
            player = new MediaPlayer();
            player.setDataSource(file.getAbsolutePath());
            player.prepare();
            prepared = true;
            int dur = player.getDuration();
            MainLogger.debug("Duration of %s in player is %d", file, dur);
            return dur;
        } catch (Exception e) {
            MainLogger.throwable(e, "Error reading unknown format file %s: %s", file, e.toString());
            if (scanData != null) {
                scanData.addError("Error reading file " + file + ": " + e.toString());
            }
        } finally {
            if (player != null) {
                // stop is only called after a successful prepare. reset and release run in every
                // case so the native player is always freed, even when setDataSource or prepare
                // threw.
                if (prepared) {
                    player.stop();
                }
                player.reset();
                player.release();
            }
        }
        return -1;
    }

    /**
     * MP3 is detected by the AudioFile class. Other formats are detected by the tag's class:
     * Vorbis comments mean OGG, FlacTag means FLAC and AsfTag means WMA. A null tag fails every
     * instanceof and goes to the unparsed fallback.
     */
    public static Book readAudioBookFile(File f, ScanData scanData) {
        Book book = null;
        try {
            AudioFile audio = AudioFileIO.read(f);
            if (audio instanceof MP3File) {
                book = parseMp3File(f, ((MP3File) audio), scanData);
            } else {
                Tag tag = audio.getTag();
                if (tag instanceof Mp4Tag) {
                    book = readMp4Book(f, audio, (Mp4Tag) tag);
                } else if (tag instanceof VorbisCommentTag) {
                    book = parseGeneralFile(f, AudioFormat.OGG, audio, scanData, tag);
                } else if (tag instanceof FlacTag) {
                    book = parseGeneralFile(f, AudioFormat.FLAC, audio, scanData, tag);
                } else if (tag instanceof AsfTag) {
                    book = parseGeneralFile(f, AudioFormat.WMA, audio, scanData, tag);
                } else {
                    scanData.addError("Unknown audio file " + f + ". Audio type is " + audio.getClass() + ", header is " + audio.getAudioHeader() + ", tag type is " + audio.getTag());
                    MainLogger.debug("Initial parse for %s failed, trying adding without parse", f);
                    book = addAudioBookWithoutParse(f, scanData);
                }
            }
        } catch (Exception e) {
            //To prevent log dumping with a std stacktrace
            if (e.toString().contains("No Reader associated ")) {
                MainLogger.warn("No reading associated error with %s", f.getName());
            } else {
                MainLogger.throwable(e, "Error reading file %s: %s", f, e.toString());
            }
            // Any exception from the tag reader or a parser also gets the duration-only fallback.
            MainLogger.debug("Initial parse for %s failed, trying adding without parse", f);
            book = addAudioBookWithoutParse(f, scanData);

            // The first error is only recorded when the fallback also fails, so a file it rescues
            // leaves no error from the first attempt.
            if (book == null) {
                scanData.addError("Error reading file " + f + ": " + e.toString());
            }
        }
        return book;
    }

    /**
     * Builds candidate lists, with ID3v2 values added ahead of ID3v1 ones. GeneralUtilities then
     * picks from each list. The same tracks list feeds both the track number and the chapter name.
     */
    private static Book parseMp3File(File f, MP3File audio, ScanData scanData) {
        Book book = new Book();
        book.setFormat(AudioFormat.MP3);
        SolrivanFile bookFile = new SolrivanFile(f, AudioFormat.MP3);

        List<String> titles = new ArrayList<>();
        List<String> tracks = new ArrayList<>();
        List<String> discs = new ArrayList<>();
        List<String> artists = new ArrayList<>();
        String genre = null;
        String year = null;
        List<Image> inherentChapterImages = new ArrayList<>();
        String lyrics = null;

        if (audio.getID3v2Tag() != null) {
            AbstractID3v2Tag id3v2Tag = audio.getID3v2Tag();
            // Album comes before title, so the book title prefers the album name when buildTitle
            // takes an earlier candidate.
            titles.add(id3v2Tag.getFirst(FieldKey.ALBUM));
            titles.add(id3v2Tag.getFirst(FieldKey.TITLE));
            artists.add(id3v2Tag.getFirst(FieldKey.ARTIST));
            artists.add(id3v2Tag.getFirst(FieldKey.ALBUM_ARTIST));
            tracks.add(id3v2Tag.getFirst(FieldKey.TITLE));
            tracks.add(id3v2Tag.getFirst(FieldKey.TRACK));
            discs.add(id3v2Tag.getFirst(FieldKey.DISC_NO));
            genre = id3v2Tag.getFirst(FieldKey.GENRE);
            year = id3v2Tag.getFirst(FieldKey.YEAR);
            lyrics = formatLyrics(id3v2Tag.getFirst(FieldKey.LYRICS));
            inherentChapterImages.addAll(readImages(f, id3v2Tag.getArtworkList()));
        }

        if (audio.getID3v1Tag() != null) {
            ID3v1Tag id3v1Tag = audio.getID3v1Tag();

            titles.add(id3v1Tag.getFirst(FieldKey.ALBUM));
            tracks.add(id3v1Tag.getFirstTitle());

            if (id3v1Tag instanceof ID3v11Tag) {
                tracks.add(id3v1Tag.getFirstTrack());
            }

            // Genre and year come from ID3v1 only when they are still null, that is, when there
            // was no ID3v2 tag or it returned null.
            if (genre == null) {
                genre = id3v1Tag.getFirstGenre();
            }

            if (year == null) {
                year = id3v1Tag.getFirstYear();
            }

            // The ID3v1 artist is read from the raw field list. Only the first field is used, and
            // only when it is an ID3v1TagField.
            List<TagField> list = id3v1Tag.getArtist();
            if (GeneralUtilities.hasData(list)) {
                TagField tagField = list.get(0);
                if (tagField instanceof ID3v1TagField) {
                    artists.add(((ID3v1TagField) tagField).getContent());
                }
            }

            inherentChapterImages.addAll(readImages(f, id3v1Tag.getArtworkList()));
        }

        String artist = GeneralUtilities.getFirstValue(GeneralUtilities.toStringArray(artists), false);
        if (artist == null) {
            artist = "";
        }

        book.setTitle(GeneralUtilities.buildTitle(f, GeneralUtilities.toStringArray(titles)));
        book.setArtist(artist);
        book.setGenre(genre);
        setYear(book, year);

        setBookDuration(audio, book, f);

        int disc = 0;
        String discString = GeneralUtilities.getFirstValue(GeneralUtilities.toStringArray(discs), true);
        if (GeneralUtilities.hasData(discString)) {
            try {
                // The disc number is scaled by 1000 so that tracks sort by disc first. Disc 2,
                // track 5 becomes 2005. A bad disc string leaves disc at 0 and adds a warning.
                disc = 1000 * Integer.valueOf(discString);
            } catch (NumberFormatException e) {
                scanData.addWarning("Bad disc number '" + discString + "' for file " + f);
            }
        }

        Integer track = null;
        String trackString = GeneralUtilities.getFirstValue(GeneralUtilities.toStringArray(tracks), true);
        if (GeneralUtilities.hasData(trackString)) {
            String title = book.getTitle();
            // Podcast episodes share an album title, so the chosen track string is appended to
            // keep each episode's book title distinct.
            if (isPodcast(f) && title != null) {
                MainLogger.info("Adding track name %s to podcast title %s", trackString, title);
                book.setTitle(title + " " + trackString);
            }
            try {
                track = disc + Integer.valueOf(trackString);
            } catch (NumberFormatException e) {
                scanData.addWarning("Bad track number '" + trackString + "' for file " + f);
            }
        }

        book.getInherentImages().addAll(inherentChapterImages);

        // One chapter spans the whole file. The first embedded image, if any, becomes its picture,
        // and the normalised lyrics are attached.
        Chapter chapter = new Chapter(track, null, GeneralUtilities.buildChapter(f, GeneralUtilities.toStringArray(tracks)), bookFile, new Duration(0L), new Duration(book.getDuration()), inherentChapterImages.isEmpty() ? null : inherentChapterImages.get(0), lyrics);
        book.getChapters().put(0, chapter);

        book.calculateChaptersPlayPositions();
        return book;
    }

    /**
     * Same flow as the MP3 parser for OGG, FLAC and WMA tags, but with a single tag, no disc
     * offset and no lyrics.
     */
    private static Book parseGeneralFile(File f, AudioFormat format, AudioFile audio, ScanData scanData, Tag tag) {
        Book book = new Book();
        book.setFormat(format);
        SolrivanFile bookFile = new SolrivanFile(f, format);

        List<String> titles = new ArrayList<>();
        List<String> tracks = new ArrayList<>();
        List<String> artists = new ArrayList<>();

        titles.add(tag.getFirst(FieldKey.ALBUM));
        titles.add(tag.getFirst(FieldKey.TITLE));
        artists.add(tag.getFirst(FieldKey.ARTIST));
        artists.add(tag.getFirst(FieldKey.ALBUM_ARTIST));
        tracks.add(tag.getFirst(FieldKey.TITLE));
        tracks.add(tag.getFirst(FieldKey.TRACK));
        String genre = tag.getFirst(FieldKey.GENRE);
        String year = tag.getFirst(FieldKey.YEAR);

        book.setTitle(GeneralUtilities.buildTitle(f, GeneralUtilities.toStringArray(titles)));
        String artist = GeneralUtilities.getFirstValue(GeneralUtilities.toStringArray(artists), false);
        if (artist == null) {
            artist = "";
        }
        book.setArtist(artist);
        book.setGenre(genre);

        setYear(book, year);

        setBookDuration(audio, book, f);

        Integer track = null;
        String trackString = GeneralUtilities.getFirstValue(GeneralUtilities.toStringArray(tracks), true);
        // Only null is skipped here, so an empty string reaches Integer.valueOf and ends as a
        // warning with track left null.
        if (trackString != null) {
            try {
                track = Integer.valueOf(trackString);
            } catch (NumberFormatException e) {
                scanData.addWarning("Bad track number '" + trackString + "' for file " + f);
            }
        }

        List<Image> inherentChapterImages = readImages(f, tag.getArtworkList());

        Chapter chapter = new Chapter(track, null, GeneralUtilities.buildChapter(f, GeneralUtilities.toStringArray(tracks)), bookFile, new Duration(0L), new Duration(book.getDuration()), inherentChapterImages.isEmpty() ? null : inherentChapterImages.get(0), null);
        book.getChapters().put(0, chapter);
        book.getInherentImages().addAll(inherentChapterImages);

        book.calculateChaptersPlayPositions();
        return book;
    }

    /**
     * Reads MP4 atoms directly by key. The title is built from the album atom. For podcast paths
     * the name atom is appended, or used alone when there is no album title. The file name is the
     * final fallback.
     */
    private static Book readMp4Book(File f, AudioFile audio, Mp4Tag tag) {
        Book book = new Book();
        book.setFormat(AudioFormat.MP4);
        SolrivanFile bookFile = new SolrivanFile(f, AudioFormat.MP4);

        book.setArtist(tag.getFirst("\u00a9ART"));
        String title = GeneralUtilities.buildTitle(f, tag.getFirst("\u00a9alb"));

        if (isPodcast(f)) {
            String name = tag.getFirst("\u00a9nam");
            if (GeneralUtilities.hasData(name)) {
                if (title == null) {
                    title = name;
                } else {
                    title += " " + name;
                }
            }
        }

        if (title == null) {
            title = f.getName();
        }

        book.setTitle(title);
        book.setGenre(tag.getFirst("gnre"));
        String year = tag.getFirst("\u00a9day");
        setYear(book, year);

        String lyrics = formatLyrics(tag.getFirst("\u00a9lyr"));

        // The embedded artwork becomes the book's inherent images. It is read before chapters,
        // which take only per-chapter covers.
        book.getInherentImages().addAll(readImages(f, audio.getTag().getArtworkList()));

        // The returned duration bounds the last chapter in readMp4Chapters.
        Duration totalDuration = setBookDuration(audio, book, f);

        // Chapter markers are only read from a real MP4 audio header; otherwise the book gets one
        // whole-file chapter.
        if (audio.getAudioHeader() instanceof Mp4AudioHeader) {
            Mp4AudioHeader mp4Header = ((Mp4AudioHeader) audio.getAudioHeader());
            readMp4Chapters(book, mp4Header, totalDuration, bookFile, lyrics);
        } else {
            Chapter chapter = new Chapter(null, null, GeneralUtilities.buildChapter(f), bookFile, new Duration(0L), new Duration(book.getDuration()), null, lyrics);
            book.getChapters().put(0, chapter);
        }

        book.calculateChaptersPlayPositions();
        return book;
    }

    /**
     * Case-insensitive substring test of the parent folder's full path. Because the path is
     * lower-cased, PODCAST_FOLDER_NAME only matches if it is lower case itself. Files with no
     * parent are never podcasts.
     */
    private static boolean isPodcast(File f) {
        return f.getParentFile() != null && f.getParentFile().getAbsolutePath().toLowerCase().contains(Library.PODCAST_FOLDER_NAME);
    }

    /**
     * Tries a plain integer first, so " 1999 " gives 1999, then the full timestamp pattern. If
     * both fail, the first error is logged and the book's year stays unchanged. Null or blank
     * input is ignored.
     */
    private static void setYear(Book book, String year) {
        if (year != null && year.trim().length() > 0) {
            try {
                book.setYear(Integer.valueOf(year.trim()));
            } catch (Exception e) {
                try {
                    Date date = FORMAT.parse(year.trim());
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTime(date);
                    book.setYear(gc.get(GregorianCalendar.YEAR));
                } catch (Exception e2) {
                    MainLogger.throwable(e, "Error parsing year %s in book %s (as integer or date): %s/%s", year, book.getTitle(), e, e2);
                }
            }
        }
    }

    /**
     * The header length is in whole seconds and is converted to milliseconds. For MP3 the parsed
     * value is checked against MediaPlayer. For example, parsed 3,600,000 against player 3,400,000
     * gives a ratio of about 1.059, outside 0.95–1.05, so the player value wins. A player result
     * of 1000 or less, including -1, keeps the parsed value. The result is both stored on the book
     * and returned.
     */
    private static Duration setBookDuration(AudioFile audio, Book book, File file) {
        AudioHeader header = audio.getAudioHeader();
        int durationInMs = header.getTrackLength() * 1000;

        // For MP3, prefer the player's duration when it differs from the parsed one by more than 5%
        if (header instanceof MP3AudioHeader) {
            int durationByPlayer = getDuration(file, null);
            MainLogger.debug("MP3. Parsed duration is %d, player duration is %d", durationInMs, durationByPlayer);

            if (durationByPlayer > 1000) {
                double ratio = ((double) durationInMs) / durationByPlayer;
                if (ratio > 0.95 && ratio < 1.05) {
                    MainLogger.debug("Ratio is %.3f, maintaining original duration %d", ratio, durationInMs);
                } else {
                    MainLogger.debug("Ratio is %s, using player duration %d", ratio, durationByPlayer);
                    durationInMs = durationByPlayer;
                }
            }
        }

        Duration totalDuration = new Duration(durationInMs);
        book.setDuration(totalDuration);
        return totalDuration;
    }

    /**
     * Replaces the book's chapter map with a fresh sorted map. Without chapter markers, a single
     * chapter spans the total duration. Otherwise chapters are keyed 0 to n-1 in offset order, and
     * each is given n as the chapter count.
     */
    private static void readMp4Chapters(Book book, Mp4AudioHeader header, Duration totalDuration, SolrivanFile bookFile, String lyrics) {
        SortedMap<Integer, Chapter> chapters = new TreeMap<>();
        book.setChapters(chapters);

        SortedMap<Long, ChapterData> map = header.getChapterMap();
        if (map == null || map.isEmpty()) {
            Chapter chapter = new Chapter(null, null, GeneralUtilities.buildChapter(bookFile.getFile()), bookFile, new Duration(0L), new Duration(totalDuration), null, lyrics);
            chapters.put(0, chapter);
        } else {
            List<ChapterMetaData> chapterMetaData = createChapterMetaData(map, totalDuration);

            int chapterMetaDataSize = chapterMetaData.size();

            for (int i = 0; i < chapterMetaDataSize; i++) {
                ChapterMetaData cmd = chapterMetaData.get(i);
                Image chapterPicture = null;

                ChapterData data = cmd.originalData;
                // Only markers flagged as having a cover are read from the file; the rest get a
                // null picture.
                if (data != null) {
                    if (data.isHasCover()) {
                        chapterPicture = readImageFromFile(bookFile, data);
                    }
                }

                Chapter chapter = new Chapter(i, map.size(), cmd.name, bookFile, cmd.offset, cmd.duration, chapterPicture, lyrics);
                chapters.put(i, chapter);
            }
        }
    }

    /**
     * Reads a chapter cover straight from the file at the byte offset and length in the chapter
     * data. Returns null when the range lies outside the file or reading fails. The sum is done in
     * long so a large offset plus length cannot overflow int and pass the check.
     */
    private static Image readImageFromFile(SolrivanFile bookFile, ChapterData data) {
        Image chapterPicture;
        int start = data.getCoverOffset();
        int len = data.getCoverLength();

        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(bookFile.getFile(), "r");
            if (start < 0 || len < 0 || (long) start + len > raf.length()) {
                MainLogger.warn("Cover position out of range in file %s (from %d, length is %d, file size is %d)", bookFile.getFile(), start, len, raf.length());
                return null;
            }
            raf.seek(start);
            byte[] binary = new byte[len];
            raf.read(binary);
            // The chapter data's cover type is used as the image type, or "jpg" when it has none.
            chapterPicture = GeneralUtilities.createAndSaveImage(binary, GeneralUtilities.hasData(data.getCoverType()) ? data.getCoverType() : "jpg");
        } catch (IOException ie) {
            MainLogger.warn("Error reading cover from file %s (from %d, length is %d): %s", bookFile.getFile(), start, len, ie);
            chapterPicture = null;
        } finally {
            // Closed in finally so the file handle is freed on the early out-of-range return as
            // well as after an IOException.
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    MainLogger.warn("Error closing file %s for cover: %s", bookFile.getFile(), e);
                }
            }
        }
        return chapterPicture;
    }

    /**
     * Walks offsets from last to first so that each chapter ends where the following one starts,
     * and the last one ends at the book duration. For example, offsets 0 and 60000 in a 150000
     * book give spans 0–60000 and 60000–150000. The sorted key order means array index i matches
     * the i-th chapter by time.
     */
    private static List<ChapterMetaData> createChapterMetaData(SortedMap<Long, ChapterData> chapterNameByOffset, Duration bookDuration) {
        ChapterMetaData[] chapters = new ChapterMetaData[chapterNameByOffset.size()];
        List<Long> offsets = new ArrayList<>(chapterNameByOffset.keySet());
        Duration nextChapterOffset = bookDuration;
        for (int i = offsets.size() - 1; i >= 0; i--) {
            long longOffset = offsets.get(i);
            ChapterData chapterData = chapterNameByOffset.get(longOffset);
            String name = chapterData.getName();
            Duration offset = new Duration(longOffset);
            Duration duration = Duration.diff(offset, nextChapterOffset);
            chapters[i] = new ChapterMetaData(offset, duration, name, chapterData);
            nextChapterOffset = offset;
        }
        return Arrays.asList(chapters);
    }


    /**
     * Keeps only artwork that is non-empty, no larger than MAX_IMAGE_SIZE, and decodable by
     * BitmapFactory. Decoding is only a check: the bitmap is recycled at once, and the raw bytes
     * are saved as "jpg" whatever the stated mime type. Each image that is skipped is logged and
     * dropped without stopping the loop.
     */
    private static List<Image> readImages(File f, List<Artwork> artworkList) {
        List<Image> inherentImages = new ArrayList<>();

        if (GeneralUtilities.hasData(artworkList)) {
            for (Artwork art : artworkList) {
                byte[] binaryData = art.getBinaryData();
                if (binaryData == null || binaryData.length == 0) {
                    MainLogger.warn("Null/empty inherent image in %s (description is %s, mime type is %s). Cover will be skipped", f, art.getDescription(), art.getMimeType());
                } else {
                    if (binaryData.length > GeneralAndroidUtilities.MAX_IMAGE_SIZE) {
                        MainLogger.warn("Overly large inherent image in %s (description is %s, mime type is %s, size is %d). Cover will be skipped", f, art.getDescription(), art.getMimeType(), binaryData.length);
                        continue;
                    }
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length);
                    } catch (OutOfMemoryError e) {
                        MainLogger.warn("Out-of-memory error reading inherent image in %s (description is %s, mime type is %s, size is %d). Cover will be skipped", f, art.getDescription(), art.getMimeType(), binaryData.length);
                    }

                    if (bitmap == null) {
                        MainLogger.warn("Cannot decode inherent image from %s (description is %s, mime type is %s). Cover will be skipped", f, art.getDescription(), art.getMimeType());
                    } else {
                        bitmap.recycle();

                        Image img = GeneralUtilities.createAndSaveImage(binaryData, "jpg");
                        inherentImages.add(img);
                    }
                }
            }
        }
        return inherentImages;
    }


    /**
     * Per-chapter values from createChapterMetaData: the start offset, the span up to the next
     * chapter, the marker name, and the raw marker used later for its cover.
     */
    private static class ChapterMetaData {
        private Duration offset;
        private Duration duration;
        private String name;
        private ChapterData originalData;

        private ChapterMetaData(Duration offset, Duration duration, String name, ChapterData originalData) {
            this.offset = offset;
            this.duration = duration;
            this.name = name;
            this.originalData = originalData;
        }

    }

    /**
     * Normalises line endings to CRLF. "a\rb\r\nc" becomes "a\r\nb\r\nc": existing CRLF pairs are
     * hidden behind the placeholder while lone CRs are expanded, then restored. Lone LF characters
     * are left unchanged. Null passes through.
     */
    private static String formatLyrics(String lyrics) {
        return lyrics == null ? null : lyrics.replaceAll("\r\n", CRLF_PLACEHOLDER).replaceAll("\r", "\r\n").replaceAll(CRLF_PLACEHOLDER, "\r\n");
    }

    /**
     * Accepts every directory so the scanners can recurse. For files, it compares the lower-cased
     * text after the last period with the configured set, so "Book.MP3" checks "mp3". A name with
     * no period, or ending in one, is checked whole in lower case, so the set is expected to hold
     * lower-case entries.
     */
    private static class FileExtensionFilter implements FileFilter {

        private final Set<String> extensions;

        private FileExtensionFilter(Set<String> extensions) {
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File pathname) {
            if (pathname.isDirectory()) {
                return true;
            }
            String name = pathname.getName();
            String extension = name;
            int lastPeriod = name.lastIndexOf('.');
            if (lastPeriod >= 0 && lastPeriod < name.length() - 1) {
                extension = name.substring(lastPeriod + 1);
            }
            return extensions.contains(extension.toLowerCase());
        }
    }



}
