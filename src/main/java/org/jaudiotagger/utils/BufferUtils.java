package org.jaudiotagger.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BufferUtils {

	public static ByteBuffer buildFileBuffer(File file) {
		try (FileInputStream fin = new FileInputStream(file)) {
			FileChannel fc = fin.getChannel();
			// Maps the whole file read-only, using its length at call time. The mapping stays
			// valid after the stream and its channel are closed.
			return fc.map(FileChannel.MapMode.READ_ONLY,
					0, file.length());
		} catch (IOException e) {
			// IOException is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}
