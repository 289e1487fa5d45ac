/*
 * Reads one audio file with jaudiotagger and prints its header, each raw tag field, the first
 * value of every known field key, and the lyrics with line endings normalized. All log records are
 * sent to stdout and stderr is silenced, so every bit of output, including a final stack trace,
 * appears on stdout.
 */
package org.jaudiotagger.test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagField;

public class ParseSingleFile {

	private static final double MEGA = 1048576.0;

	public static void main(String[] args) {

		try {
			System.out.println("Charset is " + Charset.defaultCharset());
			// The empty name gives the root logger. Setting it to FINEST lets records of every
			// level from loggers that inherit their level reach the handler added below.
			Logger logger = Logger.getLogger("");
			logger.setLevel(Level.FINEST);
			// Discard everything written to stderr
			System.setErr(new PrintStream(new OutputStream() {
				public void write(int b) throws IOException {
				}
			}));

			// Root-logger handlers that write to stderr now print nothing, so this handler is the
			// only place log records appear.
			logger.addHandler( new Handler() {

				@Override
				public void publish(LogRecord record) {
					System.out.println( "Publishing [" + record.getLevel().getName() + "]: " + record.getMessage() );
				}

				@Override
				public void flush() {
					System.out.println( "flusing??" );
				}

				@Override
				public void close() throws SecurityException {
					System.out.println( "closing???" );
				}
			});

			File file = new File("c:\\dev\\java\\android\\audiobookplayer\\bugs\\lyrics_mp3_Hackers 60.mp3");
			System.out.println("Parsing " + file + ", size is " + file.length());
			AudioFile audioFile = AudioFileIO.read(file);
			AudioHeader audioHeader = audioFile.getAudioHeader();
			audioHeader.getChannels();
			System.out.println("audioHeader = " + audioHeader);
			System.out.println("Duration is " + audioHeader.getTrackLength());
			Tag tag = audioFile.getTag();

			System.out.println("tag = " + tag);
			Iterator<TagField> fields = tag.getFields();
			while (fields.hasNext()) {
				TagField next = fields.next();
				String id = next.getId();
				// Decodes the raw bytes with the default charset printed at startup.
				String raw = new String(next.getRawContent());
				System.out.println("Raw is " + id + ": " + raw);
				System.out.println("\t\tField is " + next.getClass() + ": " + next);

			}

			for (FieldKey key : FieldKey.values()) {
				try {
				String value = tag.getFirst(key);
				// Only values that are not blank after trimming are printed.
				if (value != null && value.trim().length() > 0) {
					System.out.println(key + ": " + value);
				}
				}
				catch (KeyNotFoundException e) {
					System.err.println("Error for key " + key);
				}
			}

			// Looks up this key first and falls back to FieldKey.LYRICS when it gives null or an
			// empty string.
			String lyrics = tag.getFirst("©lyr");
			if (lyrics == null || lyrics.isEmpty())
				lyrics = tag.getFirst(FieldKey.LYRICS);
			System.out.println("Lyrics\r\n================\r\n");
			if (lyrics != null ) {
				// Turn lone CR line endings into CRLF, leaving existing CRLF intact
				String placeholder = "@_CRLF_@";
				// For example, "a\rb\r\nc" becomes "a\r\nb\r\nc"; the placeholder keeps the
				// existing CRLF from gaining a second CR.
				lyrics = lyrics.replaceAll("\r\n", placeholder).replaceAll("\r", "\r\n").replaceAll(placeholder, "\r\n");
			}
			System.out.println(lyrics);

		} catch (Exception e) {
			// To stdout, as stderr is discarded.
			e.printStackTrace(System.out);
		}

	}
}
