package org.jaudiotagger.audio.mp4;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Builds tiny MP4 files box by box for the tests: an audio track, QuickTime chapter tracks, Nero
 * chapters (chpl) and iTunes tags, laid out as ftyp, mdat, moov.
 */
public final class Mp4TestFiles {

    private Mp4TestFiles() {
    }

    /**
     * Joins the parts: an Integer gives 4 bytes, a Long 8, a Short 2, a Byte 1, a String its
     * Latin-1 bytes, a byte[] itself (all big-endian).
     */
    public static byte[] cat(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                out.writeBytes(ByteBuffer.allocate(4).putInt((Integer) part).array());
            } else if (part instanceof Long) {
                out.writeBytes(ByteBuffer.allocate(8).putLong((Long) part).array());
            } else if (part instanceof Short) {
                out.writeBytes(ByteBuffer.allocate(2).putShort((Short) part).array());
            } else if (part instanceof Byte) {
                out.write((Byte) part);
            } else if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.writeBytes((byte[]) part);
            }
        }
        return out.toByteArray();
    }

    /** A box: its length, its id, then its parts as {@link #cat} joins them. */
    public static byte[] box(String id, Object... parts) {
        byte[] body = cat(parts);
        return cat(body.length + 8, id, body);
    }

    /** The file: ftyp, an mdat holding the given sample data, then the given moov. */
    public static byte[] file(byte[] mdatData, byte[] moov) {
        return cat(box("ftyp", "M4A ", 0, "M4A mp42isom"), box("mdat", mdatData), moov);
    }

    /** Where the mdat data of {@link #file} starts: after the 28-byte ftyp and the mdat header. */
    public static final int MDAT_DATA = 36;

    /** moov with a 60-second movie header, the given tracks and the given udta contents. */
    public static byte[] moov(byte[] traks, Object... udta) {
        return box("moov", box("mvhd", 0, 0, 0, 1000, 60000, new byte[80]), traks, box("udta", udta));
    }

    /** The audio track (an AAC sample entry with no sample tables). */
    public static byte[] audioTrak() {
        byte[] mp4a = box("mp4a", new byte[6], (short) 1, new byte[8], (short) 2, (short) 16, 0, 44100 << 16);
        return box("trak", box("mdia", mdhd(44100),
                box("minf", box("smhd", 0, 0), box("stbl", box("stsd", 0, 1, mp4a)))));
    }

    /**
     * A chapter track: format "text" or "jpeg" and so on, time scale 1000, stts entries as
     * (count, duration) pairs, sample sizes (one shared size when there is a single one and
     * sampleCount is larger) and the chunk offsets, each chunk holding sampleCount / offsets.length
     * samples.
     */
    public static byte[] chapterTrak(String format, int[] stts, int sampleCount, int[] sizes, int[] offsets) {
        byte[] sttsBox = box("stts", 0, stts.length / 2, ints(stts));
        byte[] stszBox = sizes.length == 1 && sampleCount > 1
                ? box("stsz", 0, sizes[0], sampleCount)
                : box("stsz", 0, 0, sizes.length, ints(sizes));
        byte[] stbl = box("stbl", box("stsd", 0, 1, box(format, new byte[6], (short) 1)), sttsBox, stszBox,
                box("stsc", 0, 1, 1, sampleCount / offsets.length, 1), box("stco", 0, offsets.length, ints(offsets)));
        return box("trak", box("mdia", mdhd(1000), box("minf", box("nmhd", 0), stbl)));
    }

    /** A Nero chapter box: version 1, the chapter count, then start (100 ns units) and name of each. */
    public static byte[] chpl(long[] startsMillis, String... names) {
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        for (int i = 0; i < names.length; i++) {
            byte[] name = names[i].getBytes(StandardCharsets.UTF_8);
            entries.writeBytes(cat(startsMillis[i] * 10000, (byte) name.length, name));
        }
        return box("chpl", 0x01000000, 0, (byte) names.length, entries.toByteArray());
    }

    /** iTunes tags: album, artist and title. */
    public static byte[] meta(String album, String artist, String title) {
        return box("meta", 0, box("hdlr", 0, 0, "mdirappl", new byte[10]),
                box("ilst", item("\u00a9alb", album), item("\u00a9ART", artist), item("\u00a9nam", title)));
    }

    /** A chapter name sample: its 2-byte length, then the text. */
    public static byte[] textSample(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return cat((short) bytes.length, bytes);
    }

    private static byte[] item(String id, String value) {
        return box(id, box("data", 1, 0, value.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] mdhd(int timescale) {
        return box("mdhd", 0, 0, 0, timescale, 0, 0);
    }

    private static byte[] ints(int[] values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }
}
