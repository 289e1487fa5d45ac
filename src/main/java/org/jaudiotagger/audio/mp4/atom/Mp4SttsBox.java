package org.jaudiotagger.audio.mp4.atom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Time-to-sample box (stts): version and flags (4 bytes), entry count (4), then per entry a
 * sample count (4) and the duration of each of those samples (4), in the track's time scale.
 */
public class Mp4SttsBox extends AbstractMp4Box {

    private final List<Long> times = new ArrayList<>();

    /**
     * @param header header of the stts box
     * @param buffer the box payload, positioned just after the 8-byte header
     */
    public Mp4SttsBox(Mp4BoxHeader header, ByteBuffer buffer) {
        this.header = header;
        this.dataBuffer = buffer.slice();
        dataBuffer.position(4);
        long entries = dataBuffer.getInt() & 0xffffffffL;
        // Entries that the box does not hold in full are left out.
        for (long i = 0; i < entries && dataBuffer.remaining() >= 8; i++) {
            long count = dataBuffer.getInt() & 0xffffffffL;
            long delta = dataBuffer.getInt() & 0xffffffffL;
            for (long j = 0; j < count; j++) {
                times.add(delta);
            }
        }
    }

    /**
     * @return the duration of each sample, one entry per sample, in the track's time scale
     */
    public List<Long> getTimes() {
        return times;
    }
}
