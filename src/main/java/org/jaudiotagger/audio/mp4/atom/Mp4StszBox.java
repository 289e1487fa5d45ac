package org.jaudiotagger.audio.mp4.atom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Sample size box (stsz): version and flags (4 bytes), a sample size (4) that every sample has
 * when it is not 0, the sample count (4), then, only when the sample size is 0, one size (4) per
 * sample.
 */
public class Mp4StszBox extends AbstractMp4Box {

    private final List<Integer> sizes = new ArrayList<>();

    /**
     * @param header header of the stsz box
     * @param buffer the box payload, positioned just after the 8-byte header
     */
    public Mp4StszBox(Mp4BoxHeader header, ByteBuffer buffer) {
        this.header = header;
        this.dataBuffer = buffer.slice();
        dataBuffer.position(4);
        int sampleSize = dataBuffer.getInt();
        long count = dataBuffer.getInt() & 0xffffffffL;
        for (long i = 0; i < count; i++) {
            if (sampleSize != 0) {
                sizes.add(sampleSize);
            } else if (dataBuffer.remaining() >= 4) {
                sizes.add(dataBuffer.getInt());
            } else {
                break;
            }
        }
    }

    /**
     * @return the size in bytes of each sample, one entry per sample
     */
    public List<Integer> getSizes() {
        return sizes;
    }
}
