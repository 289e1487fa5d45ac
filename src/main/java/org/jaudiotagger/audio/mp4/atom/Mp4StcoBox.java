package org.jaudiotagger.audio.mp4.atom;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Chunk offset box (stco): version and flags (4 bytes), the number of offsets (4), then the file
 * offset (4) of each chunk of the track.
 */
public class Mp4StcoBox extends AbstractMp4Box {

    private final List<Integer> offsets = new ArrayList<>();

    /**
     * @param header      header of the stco box
     * @param buffer      the box payload, positioned just after the 8-byte header
     * @param readOffsets whether to read the offsets themselves, not only their number
     */
    public Mp4StcoBox(Mp4BoxHeader header, ByteBuffer buffer, boolean readOffsets) {
        this.header = header;
        this.dataBuffer = buffer.slice();
        dataBuffer.position(4);
        int noOfOffSets = dataBuffer.getInt();
        if (readOffsets) {
            // Offsets that the box does not hold in full are left out.
            for (int i = 0; i < noOfOffSets && dataBuffer.remaining() >= 4; i++) {
                offsets.add(dataBuffer.getInt());
            }
        }
    }

    /**
     * @return the file offset of each chunk, empty unless the offsets were read
     */
    public List<Integer> getOffsets() {
        return offsets;
    }
}
