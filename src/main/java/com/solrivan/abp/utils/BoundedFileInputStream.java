package com.solrivan.abp.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * An input stream reading a bounded range of a file.
 */
public class BoundedFileInputStream
        extends InputStream {

    private final RandomAccessFile raf;
    /**
     * index is an absolute file position and stays between offset and end.
     */
    private int index;
    private int end;

    /**
     * Creates a new BoundedFileInputStream instance.
     *
     * @param file   the file to read
     * @param offset the position in the file to start reading
     * @param length the number of bytes to read
     * @throws java.io.IOException if there is an error reading the file
     */
    public BoundedFileInputStream(File file, int offset, int length) throws IOException {
        // Checked up front so that later reads never run past the file. For example, a 100-byte
        // file rejects offset 90 with length 20.
        if (file.length() < offset + length) {
            throw new IOException("File " + file + " too small to read " + length
                    + " bytes from " + offset + " (file size is " + file.length() + ")");
        }

        raf = new RandomAccessFile(file, "r");
        raf.seek(offset);
        this.end = offset + length;
        this.index = offset;
    }

    @Override
    public int read() throws IOException {
        if (index >= end) {
            return -1;
        }

        int read = raf.read();
        if (read != -1) {
            ++index;
        }
        return read;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (index >= end) {
            return -1;
        }

        // Caps the read at the range end. A len of 0 returns 0.
        int actualRead = Math.min(len, end - index);
        int read = raf.read(b, off, actualRead);
        if (read > 0) {
            index += read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }

    @Override
    public int available() throws IOException {
        // Bytes left in the range, not bytes left in the file.
        return end - index;
    }
}
