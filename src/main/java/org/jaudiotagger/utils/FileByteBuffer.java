/*
 * Opens a file for reading through a RandomAccessFile made in the constructor, and keeps the file
 * and a memory limit in final fields. Callers must call close to release the handle.
 */
package org.jaudiotagger.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileByteBuffer implements Closeable {

	private final File file;
	private final RandomAccessFile raf;
	private final int maxDataToKeepInMemory;

	public FileByteBuffer(File file, int maxDataToKeepInMemory) throws FileNotFoundException {
		this.file = file;
		this.maxDataToKeepInMemory = maxDataToKeepInMemory;
		// Throws FileNotFoundException if the file cannot be opened for reading.
		this.raf = new RandomAccessFile(file, "r");
	}

	public void close() throws IOException {
		raf.close();
	}
}
