package org.jaudiotagger.audio.mp4;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotReadVideoException;
import org.jaudiotagger.audio.generic.AudioFileReader;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;
import org.jaudiotagger.audio.mp4.atom.Mp4EsdsBox;
import org.jaudiotagger.audio.mp4.atom.Mp4MvhdBox;
import org.jaudiotagger.audio.mp4.nodes.DefaultMutableTreeNode;
import org.jaudiotagger.tag.Tag;

/**
 * Reads an MP4 file (mp4, m4a, m4b, m4p): the library's readers give the audio header (read here
 * when the library takes chapter tracks for video) and the tag, and the chapters are added to the
 * header from the file's box tree.
 */
public class Mp4FileReader extends AudioFileReader {

    private final Mp4InfoReader ir = new Mp4InfoReader();
    private final Mp4TagReader tr = new Mp4TagReader();

    @Override
    protected GenericAudioHeader getEncodingInfo(RandomAccessFile raf) throws CannotReadException, IOException {
        Mp4AudioHeader info;
        try {
            info = (Mp4AudioHeader) ir.read(raf);
        } catch (CannotReadVideoException e) {
            info = readBesideChapterTracks(raf, new Mp4AtomTree(raf, false), e);
        }
        ChapterDataReader.readChapters(raf, info, new Mp4AtomTree(raf, false));
        return info;
    }

    /**
     * Reads the audio header of a file that the library refuses as video because it holds tracks
     * beside its sound track (the first): when each of them is a chapter track (text, or the
     * images of chapter covers), the header is read here from the movie header and the sound
     * track's boxes; any other track keeps the file refused.
     */
    private static Mp4AudioHeader readBesideChapterTracks(RandomAccessFile raf, Mp4AtomTree tree, CannotReadVideoException refusal)
            throws IOException, CannotReadVideoException {
        List<DefaultMutableTreeNode> traks = tree.getTrakNodes();
        for (DefaultMutableTreeNode trak : traks.subList(1, traks.size())) {
            String format = ChapterDataReader.readType(raf, trak);
            if (!ChapterDataReader.TEXT_TYPES.contains(format) && !ChapterDataReader.IMAGE_TYPES.contains(format)) {
                throw refusal;
            }
        }
        Mp4AudioHeader info = new Mp4AudioHeader();
        Mp4BoxHeader mvhd = (Mp4BoxHeader) tree.getMvhdNode().getUserObject();
        info.setLength(new Mp4MvhdBox(mvhd, ChapterDataReader.getBoxBuffer(raf, mvhd)).getLength());
        info.setSamplingRate(ChapterDataReader.readSampleRate(raf, traks.get(0)));
        // stsd holds version and flags, the entry count, then the sample entry: its header and
        // 28 bytes (channels, sample size, rate and so on), then its boxes, esds for AAC.
        Mp4BoxHeader stsd = (Mp4BoxHeader) traks.get(0).getNodeByPath(Arrays.asList("mdia", "minf", "stbl", "stsd")).getUserObject();
        ByteBuffer entry = ChapterDataReader.getBoxBuffer(raf, stsd).position(44);
        Mp4BoxHeader esdsHeader = Mp4BoxHeader.seekWithinLevel(entry, "esds");
        if (esdsHeader != null) {
            Mp4EsdsBox esds = new Mp4EsdsBox(esdsHeader, entry.slice());
            info.setEncodingType(EncoderType.AAC.getDescription());
            info.setChannelNumber(esds.getNumberOfChannels());
            info.setBitrate(esds.getAvgBitrate() / 1000);
            info.setKind(esds.getKind());
            info.setProfile(esds.getAudioProfile());
        }
        return info;
    }

    @Override
    protected Tag getTag(RandomAccessFile raf) throws CannotReadException, IOException {
        return tr.read(raf);
    }
}
