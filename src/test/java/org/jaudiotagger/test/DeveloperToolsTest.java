package org.jaudiotagger.test;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The developer tools, each run on a small file under the name it reads in the working folder.
 */
public class DeveloperToolsTest {

    /** Writes the bytes under the name, runs the main, deletes the file and gives what it printed. */
    private static String run(String name, byte[] bytes, Runnable main) throws Exception {
        File file = new File(name);
        Files.write(file.toPath(), bytes);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            main.run();
        } finally {
            System.setOut(out);
            Files.delete(file.toPath());
        }
        return printed.toString("UTF-8");
    }

    @Test
    public void timestampTestPrintsFileOffsetsPastTheFirstRead() throws Exception {
        // 40775123 as a 4-byte value at 10000, in the second 8192-byte read; the 8-byte value at
        // 9996 is the same number.
        byte[] bytes = ByteBuffer.allocate(10100).putInt(10000, 40775123).array();
        String printed = run("c:\\temp\\audio\\audiobook\\Harry Potter And The Sorcerer's Stone - J.K. Rowling.mp4",
                bytes, () -> TimestampTest.main(new String[0]));
        assertEquals("000009996: 0, 40775123\n000010000: 40775123, " + (40775123L << 32) + "\nDone\n", printed);
    }

    @Test
    public void scanM4bForImagesPrintsByteOffsets() throws Exception {
        // "é" in UTF-8 is two bytes, one char when decoded with a UTF-8 default charset.
        byte[] bytes = new byte[100];
        System.arraycopy("\u00e9".getBytes(StandardCharsets.UTF_8), 0, bytes, 0, 2);
        System.arraycopy("moov".getBytes(StandardCharsets.ISO_8859_1), 0, bytes, 40, 4);
        String printed = run("C:\\temp\\audio\\audiobook\\images\\(1) Harry Potter And The Sorcerer's Stone - J.K. Rowling.m4b",
                bytes, () -> ScanM4bForImages.main(new String[0]));
        assertEquals("Found at 40 disatnce from last is 40\n", printed);
    }
}
