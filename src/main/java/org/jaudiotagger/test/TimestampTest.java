package org.jaudiotagger.test;

import java.io.FileInputStream;

public class TimestampTest {

	private static final int INTERVAL = 1000000;

	public static void main(String[] args) {

		try {
			FileInputStream fis = new FileInputStream("c:\\temp\\audio\\audiobook\\Harry Potter And The " +
					"Sorcerer's Stone - J.K. Rowling.mp4");

			byte[] data = new byte[8192];

			long total = 0L;
			long nextPrint = INTERVAL;
			while (true) {
				int start = total == 0 ? 0 : 8;
				int read = fis.read(data, start, data.length - start);

				if (read < 0)
					break;

				// Stopping 8 short keeps the 8-byte read inside the bytes held; the last 8 are
				// carried to the front and looked at with the next read.
				for (int i = 0; i < start + read - 8; i++) {
					long size32 = readLong(data, i, 4);
					long size64 = readLong(data, i, 8);

					// Reports offsets where a 4- or 8-byte big-endian value falls in
					// 40775000..40775999.
					if (size32 >= 40775000 && size32 <= 40775999 ||
							size64 >= 40775000 && size64 <= 40775999) {
						System.out.printf("%09d: %d, %d\n", i + total - start, size32, size64);
					}
				}
				total += read;
				System.arraycopy(data, start + read - 8, data, 0, 8);

				// Progress is printed about once per INTERVAL bytes.
				if (total > nextPrint) {
					System.out.println(total);
					nextPrint += INTERVAL;
				}
			}
			fis.close();
			System.out.println("Done");

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Reads a big-endian unsigned value of the given byte count
	private static long readLong(byte[] data, int i, int size) {
		// Example: bytes 00 01 02 03 with size 4 give 66051. With size 8, a set top bit gives a
		// negative result.
		long num = 0;

		for (int j = i; j < i + size; j++) {
			num <<= 8;
			num += (data[j] & 0xFF);
		}
		return num;
	}
}
