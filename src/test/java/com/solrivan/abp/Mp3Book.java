package com.solrivan.abp;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.ID3v24Tag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a small audiobook for tests: one MP3 file per chapter, each of silent MPEG-2 layer III
 * frames (16 kHz, 8 kbit/s, 36 ms a frame), tagged as the book's album with the chapter's title,
 * track and optional lyrics.
 */
public class Mp3Book {

    /** One frame: its 4-byte header; side information and main data stay zero (silence). */
    private static final byte[] FRAME = new byte[36];
    private static final int FRAME_MILLIS = 36;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xF3;
        FRAME[2] = (byte) 0x18;
        FRAME[3] = (byte) 0xC0;
    }

    /**
     * Writes the chapters into the folder, as 01.mp3, 02.mp3 and so on; seconds[i] is the length of
     * chapter i + 1, cut to whole frames (a multiple of 9 s comes out exact). Lyrics, when given,
     * go to the first chapter.
     */
    public static File write(File folder, String album, String artist, String lyrics, int... seconds) throws Exception {
        folder.mkdirs();
        for (int i = 0; i < seconds.length; i++) {
            File file = new File(folder, String.format("%02d.mp3", i + 1));
            silence(file, seconds[i]);
            MP3File mp3 = (MP3File) AudioFileIO.read(file);
            ID3v24Tag tag = new ID3v24Tag();
            tag.setField(FieldKey.ALBUM, album);
            tag.setField(FieldKey.ARTIST, artist);
            tag.setField(FieldKey.TITLE, "Part " + (i + 1));
            tag.setField(FieldKey.TRACK, String.valueOf(i + 1));
            if (lyrics != null && i == 0) {
                tag.setField(FieldKey.LYRICS, lyrics);
            }
            mp3.setID3v2Tag(tag);
            mp3.commit();
        }
        return folder;
    }

    private static void silence(File file, int seconds) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < seconds * 1000 / FRAME_MILLIS; i++) {
                out.write(FRAME);
            }
        }
    }
}
