package org.jaudiotagger.audio.mp4;

import static org.jaudiotagger.audio.mp4.Mp4TestFiles.audioTrak;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.box;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.chpl;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.file;
import static org.jaudiotagger.audio.mp4.Mp4TestFiles.moov;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;
import org.jaudiotagger.audio.mp4.atom.Mp4StcoBox;
import org.jaudiotagger.audio.mp4.atom.Mp4StszBox;
import org.jaudiotagger.audio.mp4.atom.Mp4SttsBox;
import org.junit.Test;

/**
 * The box rules the chapters rest on: sample tables, a Nero chapter box giving no durations and
 * one cut off by the end of the file.
 */
public class ChapterDataReaderTest {

    /** The payload of a box, positioned after its 8-byte header, as ChapterDataReader maps it. */
    private static ByteBuffer payload(byte[] box) {
        return ByteBuffer.wrap(box, 8, box.length - 8);
    }

    @Test
    public void sampleTablesGiveOneEntryPerSample() {
        Mp4BoxHeader header = new Mp4BoxHeader("stbl");
        // stts: two samples of 100, then one of 300.
        assertEquals(Arrays.asList(100L, 100L, 300L),
                new Mp4SttsBox(header, payload(box("stts", 0, 2, 2, 100, 1, 300))).getTimes());
        // stsz: one size shared by three samples, or a size per sample.
        assertEquals(Arrays.asList(7, 7, 7), new Mp4StszBox(header, payload(box("stsz", 0, 7, 3))).getSizes());
        assertEquals(Arrays.asList(5, 6), new Mp4StszBox(header, payload(box("stsz", 0, 0, 2, 5, 6))).getSizes());
        assertEquals(Arrays.asList(40, 90), new Mp4StcoBox(header, payload(box("stco", 0, 2, 40, 90)), true).getOffsets());
    }

    @Test
    public void chplBoxRunningPastTheEndOfTheFileGivesNoChapters() throws Exception {
        byte[] whole = file(new byte[200], moov(audioTrak(), chpl(new long[] {0, 5000}, "One", "Two")));
        File f = File.createTempFile("cut", ".m4b");
        f.deleteOnExit();
        // The chpl box ends the file; cutting its last bytes leaves it claiming more than remains.
        Files.write(f.toPath(), Arrays.copyOf(whole, whole.length - 3));
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            Mp4AtomTree tree = new Mp4AtomTree(raf, false);
            assertNotNull(tree.getChplNode());
            Mp4AudioHeader header = new Mp4AudioHeader();
            ChapterDataReader.readChapters(raf, header, tree);
            assertTrue(header.getChapterMap().isEmpty());
        }
    }

    @Test
    public void chplChaptersHaveNoDuration() throws Exception {
        File f = File.createTempFile("nero", ".m4b");
        f.deleteOnExit();
        Files.write(f.toPath(), file(new byte[200], moov(audioTrak(), chpl(new long[] {0, 5000}, "One", "Two"))));
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            Mp4AudioHeader header = new Mp4AudioHeader();
            ChapterDataReader.readChapters(raf, header, new Mp4AtomTree(raf, false));
            assertEquals("Two", header.getChapterMap().get(5000L).getName());
            assertNull(header.getChapterMap().get(5000L).getDuration());
        }
    }
}
