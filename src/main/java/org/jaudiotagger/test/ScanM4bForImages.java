package org.jaudiotagger.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class ScanM4bForImages {

	private static final String EXTENSION = "txt";
	private static final String STR_TO_FIND = "moov";
	private static final int GO_BACK = 50;

	public static void main(String[] args) {

		try {
			byte[] data = new byte[512000];

			String path = "C:\\temp\\audio\\audiobook\\images\\(1) Harry Potter And The Sorcerer's Stone - J.K. Rowling.m4b";
			FileInputStream fis = new FileInputStream(path);

			int soFar = 0;
			int files = 0;
			int lastPos = 0;

			while (true) {
				int read = fis.read(data);

				if (read > 0) {
					int start = 0;
					// One char per byte, so that string indexes are byte indexes.
					String str = new String(data, 0, read, StandardCharsets.ISO_8859_1);
					while (true) {
						start = str.indexOf(STR_TO_FIND, start);

						if (start >= 0) {
							// Absolute file offset is the match index in this chunk plus the bytes
							// read before it.
							int pos = start + soFar;
							System.out.println("Found at " + pos + " disatnce from last is " + (pos - lastPos));
							lastPos = pos;
							// Each dump starts GO_BACK bytes before the match and runs to the end
							// of the bytes read. Files are numbered 00, 01, and so on.
							if (start > GO_BACK) {
								try (FileOutputStream fos = new FileOutputStream(String.format("c:\\temp\\moov_chapter_%02d." +
										EXTENSION, files))) {
									int from = start - GO_BACK;
									fos.write(data, from, read - from);
								}
								files++;

							}

							// Step past the match so the next indexOf finds a later one.
							start += 10;
						} else
							break;
					}
					soFar += read;
				} else if ( read < 0 ) {
					break;
				}
			}
			fis.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}
}
