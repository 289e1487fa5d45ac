package org.jaudiotagger.audio.mp4;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;
import org.jaudiotagger.audio.mp4.nodes.DefaultMutableTreeNode;

/**
 * Tree of the boxes of an MP4 file, built from their headers alone. Each box starts with its
 * length (4 bytes, header included) and its id (4 bytes); the boxes listed in CONTAINERS hold
 * further boxes right after their header, and only those are descended into. Each node keeps the
 * box header with the box's position in the file.
 */
public class Mp4AtomTree {

    private static final Set<String> CONTAINERS = new HashSet<>(Arrays.asList("moov", "trak", "mdia", "minf", "stbl", "udta"));

    public static Logger logger = Logger.getLogger("org.jaudiotagger.audio.mp4");

    private final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(null);
    private final List<DefaultMutableTreeNode> trakNodes = new ArrayList<>();

    /**
     * Builds the tree of the whole file.
     *
     * @param raf         the file; its position is left undefined
     * @param closeOnExit whether to close the file once the tree is built
     */
    public Mp4AtomTree(RandomAccessFile raf, boolean closeOnExit) throws IOException, CannotReadException {
        try {
            buildChildren(raf, rootNode, 0, raf.length());
        } finally {
            if (closeOnExit) {
                raf.close();
            }
        }
    }

    /**
     * Adds a node for each box that starts between start and end. A box that claims more bytes
     * than remain is still added, and ends the level; its children are read up to end.
     */
    private void buildChildren(RandomAccessFile raf, DefaultMutableTreeNode parent, long start, long end) throws IOException {
        long pos = start;
        byte[] bytes = new byte[Mp4BoxHeader.HEADER_LENGTH];
        while (pos + Mp4BoxHeader.HEADER_LENGTH <= end) {
            raf.seek(pos);
            raf.readFully(bytes);
            Mp4BoxHeader header;
            try {
                header = new Mp4BoxHeader(ByteBuffer.wrap(bytes));
            } catch (RuntimeException e) {
                // A zero id or a length under 8 (including 64-bit and to-the-end sizes) ends the level.
                logger.warning("Stopped reading boxes at " + pos + ": " + e.getMessage());
                return;
            }
            header.setFilePos(pos);
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(header);
            parent.add(node);
            if ("trak".equals(header.getId())) {
                trakNodes.add(node);
            }
            long boxEnd = pos + header.getLength();
            if (CONTAINERS.contains(header.getId())) {
                buildChildren(raf, node, pos + Mp4BoxHeader.HEADER_LENGTH, Math.min(boxEnd, end));
            }
            pos = boxEnd;
        }
    }

    /**
     * @return the Nero chapter box moov/udta/chpl, or null when the file has none
     */
    public DefaultMutableTreeNode getChplNode() {
        return rootNode.getNodeByPath(Arrays.asList("moov", "udta", "chpl"));
    }

    /**
     * @return the movie header box moov/mvhd, or null when the file has none
     */
    public DefaultMutableTreeNode getMvhdNode() {
        return rootNode.getNodeByPath(Arrays.asList("moov", "mvhd"));
    }

    /**
     * @return the track boxes moov/trak, in file order
     */
    public List<DefaultMutableTreeNode> getTrakNodes() {
        return trakNodes;
    }
}
