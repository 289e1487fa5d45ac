package org.jaudiotagger.audio.mp4;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.tag.Tag;

/**
 * Reads an MP4 file (mp4, m4a, m4b, m4p): the library's readers give the audio header and the
 * tag, and the chapters are added to the header from the file's box tree.
 */
public class Mp4FileReader extends AudioFileReader {

    private final Mp4InfoReader ir = new Mp4InfoReader();
    private final Mp4TagReader tr = new Mp4TagReader();

    @Override
    protected GenericAudioHeader getEncodingInfo(RandomAccessFile raf) throws CannotReadException, IOException {
        Mp4AudioHeader info = (Mp4AudioHeader) ir.read(raf);
        ChapterDataReader.readChapters(raf, info, new Mp4AtomTree(raf, false));
        return info;
    }

    @Override
    protected Tag getTag(RandomAccessFile raf) throws CannotReadException, IOException {
        return tr.read(raf);
    }
}
