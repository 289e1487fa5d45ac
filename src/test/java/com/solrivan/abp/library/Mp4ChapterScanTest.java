/*
 * Builds MP4, MP3, Ogg and FLAC files byte by byte, with jaudiotagger's MP4 test builders and
 * local helpers, writes them into a temporary books folder, and checks the books FileScanner makes
 * from them. scanFolder runs over the whole folder to check chapter names, starts and durations
 * for Nero chpl chapters, QuickTime text chapter tracks with an image track, a file with no
 * chapter data, and a track with a gmhd header, while a video track must fail into the scan
 * errors. readAudioBookFile is used on single files for the image offset case and for the tag
 * formats.
 */
package com.solrivan.abp.library;

import static org.jaudiotagger.audio.mp4.Mp4TestFiles.MDAT_DATA;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.audioTrak;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.cat;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.chapterTrak;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.chpl;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.file;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.meta;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.moov;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.textSample;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Chapter;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.filesystem.SerializationFileDal;
import com.solrivan.abp.utils.Repository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.jaudiotagger.audio.ogg.util.OggCRCFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Books read from audio files by FileScanner: MP4 / M4B chapters (Nero and QuickTime, with chapter
 * images) through the project's chapter extension of jaudiotagger, and the tags of the other formats.
 */
@RunWith(RobolectricTestRunner.class)
public class Mp4ChapterScanTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File books;

    @Before
    public void setUp() throws Exception {
        // Repository storage points at a fresh temporary folder for each test, so nothing saved by
        // one scan carries into the next.
        Repository.setFileDal(new SerializationFileDal(temp.newFolder("abp"), true));
        books = temp.newFolder("books");
    }

    /**
     * An M4B with a text chapter track of three samples and an image track of two; the first
     * image's offset may point past the end of the file.
     */
    private static byte[] quickTimeChapters(boolean firstImagePastTheEnd) {
        byte[] t1 = textSample("Opening"), t2 = textSample("Middle"), t3 = textSample("End");
        int o = MDAT_DATA;
        // Images start right after the three text samples in the media data, which is where
        // "IMG1IMG2" lands in the file body built below.
        int images = o + t1.length + t2.length + t3.length;
        // The text track's time table gives two samples of 10000 ms and one of 40000 ms, so
        // chapters start at 0, 10000 and 20000 and the last runs 40000 ms; the image track has two
        // 4-byte samples, one per offset.
        byte[] traks = cat(audioTrak(),
                chapterTrak("text", new int[] {2, 10000, 1, 40000}, 3, new int[] {t1.length, t2.length, t3.length},
                        new int[] {o, o + t1.length, o + t1.length + t2.length}),
                chapterTrak("jpeg", new int[] {2, 30000}, 2, new int[] {4}, new int[] {firstImagePastTheEnd ? 1000000 : images, images + 4}));
        return file(cat(t1, t2, t3, "IMG1IMG2", new byte[200]), moov(traks, meta("Quick Book", "Q Author", "q")));
    }

    private File write(String name, byte[] data) throws Exception {
        File f = new File(books, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /**
     * Compares the chapter's name and its inherent offset and duration, both in milliseconds.
     */
    private static void assertChapter(Chapter chapter, String name, long start, long duration) {
        assertEquals(name, chapter.getName());
        assertEquals(start, chapter.getInherentOffset().getMillis());
        assertEquals(duration, chapter.getInherentDuration().getMillis());
    }

    @Test
    public void scanFolderReadsMp4ChaptersAndChapterImages() throws Exception {
        // Nero chapters hold only start times; each duration runs to the next start or to the end
        // of the 60 s audio, so starts 0, 15000 and 42000 give 15000, 27000 and 18000.
        write("nero.m4b", file(new byte[200], moov(audioTrak(), chpl(new long[] {0, 15000, 42000}, "One", "Two", "Three"),
                meta("Nero Book", "N Author", "n"))));
        write("quick.m4b", quickTimeChapters(false));
        // With no chapter data the book gets one chapter named after the file, spanning all 60 s.
        write("plain.m4b", file(new byte[200], moov(audioTrak(), meta("Plain Book", "P Author", "p"))));
        // As ffmpeg writes them: the chapter track's media header is gmhd and one chunk holds its samples.
        byte[] d = textSample("Departure"), t = textSample("The Tunnel"), a = textSample("Arrival");
        // Three samples of 20000 ms each under a single chunk offset, so all three are read back
        // to back from the start of the media data.
        byte[] text = chapterTrak("text", new int[] {3, 20000}, 3, new int[] {d.length, t.length, a.length}, new int[] {MDAT_DATA});
        write("train.m4b", file(cat(d, t, a, new byte[200]), moov(cat(audioTrak(), rename(text, "nmhd", "gmhd")), meta("Night Train", "T Author", "t"))));
        // A video track takes the place of chapters; reading it must fail, so this file makes no
        // book and its error lands in scanData.
        byte[] video = chapterTrak("mp4v", new int[] {1, 60000}, 1, new int[] {4}, new int[] {MDAT_DATA});
        write("video.mp4", file(new byte[200], moov(cat(audioTrak(), rename(video, "nmhd", "vmhd")), meta("Video", "V Author", "v"))));
        Library library = new Library();
        ScanData scanData = new ScanData();
        // The listener never stops the scan and ignores progress.
        FileScanner.scanFolder(library, books, scanData, new FileScanner.FolderScanListener() {
            public void notifyFileScanned() {
            }

            public boolean isKeepRunning() {
                return true;
            }
        });

        // Books are looked up by title, not by their library keys.
        Map<String, Book> byTitle = new HashMap<>();
        for (Book book : library.getBooks().values()) {
            byTitle.put(book.getTitle(), book);
        }
        // Four of the five files make books; the video file is the one left out.
        assertEquals(4, byTitle.size());

        Book nero = byTitle.get("Nero Book");
        assertEquals("N Author", nero.getArtist());
        assertEquals(3, nero.getChapters().size());
        assertChapter(nero.getChapters().get(0), "One", 0, 15000);
        assertChapter(nero.getChapters().get(1), "Two", 15000, 27000);
        assertChapter(nero.getChapters().get(2), "Three", 42000, 18000);

        Book quick = byTitle.get("Quick Book");
        assertChapter(quick.getChapters().get(0), "Opening", 0, 10000);
        assertChapter(quick.getChapters().get(1), "Middle", 10000, 10000);
        assertChapter(quick.getChapters().get(2), "End", 20000, 40000);
        // The first two chapters get the two image samples in order; the image track has no third
        // sample, so the third chapter's image is null.
        assertArrayEquals("IMG1".getBytes(), Files.readAllBytes(quick.getChapters().get(0).getImage().getFile().toPath()));
        assertArrayEquals("IMG2".getBytes(), Files.readAllBytes(quick.getChapters().get(1).getImage().getFile().toPath()));
        assertNull(quick.getChapters().get(2).getImage());

        Book plain = byTitle.get("Plain Book");
        assertEquals(1, plain.getChapters().size());
        assertChapter(plain.getChapters().get(0), "plain.m4b", 0, 60000);

        Book train = byTitle.get("Night Train");
        assertEquals(3, train.getChapters().size());
        assertChapter(train.getChapters().get(0), "Departure", 0, 20000);
        assertChapter(train.getChapters().get(1), "The Tunnel", 20000, 20000);
        assertChapter(train.getChapters().get(2), "Arrival", 40000, 20000);
        assertTrue(scanData.getErrors().toString().contains("CannotReadVideoException"));
    }

    /** The bytes with each box id from renamed to, as a hex editor would. */
    private static byte[] rename(byte[] data, String from, String to) {
        // ISO-8859-1 maps every byte to one char and back, so replacing one 4-letter id with
        // another keeps the array's length, every other byte and each box's size.
        return new String(data, StandardCharsets.ISO_8859_1).replace(from, to).getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void chapterImagePastTheEndOfTheFileIsLeftOut() throws Exception {
        // The first image's offset, 1000000, lies beyond the end of the file, so only that image
        // is dropped and the second still reads its 4 bytes.
        File f = write("quick.m4b", quickTimeChapters(true));
        Book book = FileScanner.readAudioBookFile(f, new ScanData());
        assertEquals("Opening", book.getChapters().get(0).getName());
        assertNull(book.getChapters().get(0).getImage());
        assertEquals(4, book.getChapters().get(1).getImage().getLength().intValue());
    }

    @Test
    public void mp3OggAndFlacStillReadTheirTags() throws Exception {
        // frame builds ID3v2.3 text frames; the tag header that follows gives version 3.0, no
        // flags and the frames' total size.
        byte[] id3 = cat(frame("TALB", "Mp3 Book"), frame("TPE1", "M Author"));
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        mp3.writeBytes(cat("ID3", (short) 0x0300, (byte) 0, id3.length, id3));
        // 100 frames of 417 bytes: each a 4-byte header followed by 413 zero bytes.
        for (int i = 0; i < 100; i++) {
            // MPEG-1 layer III frames, 128 kbit/s at 44.1 kHz: 417 bytes each.
            mp3.writeBytes(cat(0xfffb9000, new byte[413]));
        }
        // Four pages of one packet each: the identification header on the page flagged 2 (start of
        // stream), the comment header, the setup header, then audio on the page flagged 4 (end of
        // stream), whose granule of 44100 * 3 samples marks 3 s.
        byte[] ogg = cat(oggPage(2, 0, 0, cat((byte) 1, "vorbis", 0, (byte) 1, le(44100), 0, le(64000), 0, (byte) 0xb8, (byte) 1)),
                oggPage(0, 0, 1, cat((byte) 3, "vorbis", comments("ALBUM=Ogg Book", "ARTIST=O Author"), (byte) 1)),
                oggPage(0, 0, 2, cat((byte) 5, "vorbis", new byte[40])),
                oggPage(4, 44100 * 3, 3, new byte[200]));
        // In the FLAC stream below, the int 34 after "fLaC" is read as a block header: type 0
        // (STREAMINFO), not last, length 34. In the 64-bit field the sample rate sits from bit 44,
        // bits per sample minus one (15) from bit 36 with a zero channel field for mono, and the
        // low 36 bits count 132300 samples. The 0x84 byte sets the last-block flag on type 4, and
        // the short and byte after it form the 3-byte length.
        byte[] comments = comments("ALBUM=Flac Book", "ARTIST=F Author");
        // STREAMINFO (44.1 kHz, mono, 16 bits, 3 s), then the last block: the Vorbis comments.
        byte[] flac = cat("fLaC", 34, (short) 4096, (short) 4096, new byte[6], 44100L << 44 | 15L << 36 | 44100 * 3,
                new byte[16], (byte) 0x84, (short) 0, (byte) comments.length, comments, new byte[300]);

        // Each row gives the file name, whose extension names the format, then the expected title
        // and artist.
        String[][] expected = {{"a.mp3", "Mp3 Book", "M Author"}, {"a.ogg", "Ogg Book", "O Author"}, {"a.flac", "Flac Book", "F Author"}};
        byte[][] data = {mp3.toByteArray(), ogg, flac};
        for (int i = 0; i < data.length; i++) {
            Book book = FileScanner.readAudioBookFile(write(expected[i][0], data[i]), new ScanData());
            assertEquals(expected[i][1], book.getTitle());
            assertEquals(expected[i][2], book.getArtist());
        }
    }

    private static byte[] frame(String id, String text) {
        // Frame layout: id, size counting the encoding byte plus the text, two flag bytes, then
        // encoding 0 (ISO-8859-1) and the text.
        return cat(id, text.length() + 1, (short) 0, (byte) 0, text);
    }

    private static byte[] le(int value) {
        // Four bytes with the lowest first, as Vorbis and Ogg fields need.
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    /** Vorbis comments: vendor, count, then each comment with its length (little-endian). */
    private static byte[] comments(String... comments) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Vendor string "test" with its length, then the number of comments.
        out.writeBytes(cat(le(4), "test", le(comments.length)));
        for (String comment : comments) {
            out.writeBytes(cat(le(comment.length()), comment));
        }
        return out.toByteArray();
    }

    /** An Ogg page holding one packet of under 255 bytes. */
    private static byte[] oggPage(int type, long granule, int sequence, byte[] packet) {
        // Fields in order: capture pattern, version 0, type flags, granule, serial 1, page
        // sequence, a zeroed CRC, and a single segment whose length byte is the packet size, which
        // is why packets must stay under 255 bytes.
        byte[] page = cat("OggS", (byte) 0, (byte) type, ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(granule).array(),
                le(1), le(sequence), 0, (byte) 1, (byte) packet.length, packet);
        // The CRC is computed over the page while its field is still zero, then written at offset
        // 22, after 4+1+1+8+4+4 header bytes.
        System.arraycopy(OggCRCFactory.computeCRC(page), 0, page, 22, 4);
        return page;
    }
}
