package com.solrivan.abp.utils;

import android.os.Bundle;

import com.solrivan.abp.ds.Image;
import com.solrivan.abp.filesystem.PersistenceException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A class containing generic utilities. Methods that are Android-specific are in the
 * GeneralAndroidUtilities instead.
 */
public class GeneralUtilities {
	
	/**
	 * Size of the buffer to use when copying streams
	 */
	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * The proportion of width to height of the expected cover image
	 */
	public static final double COVER_RATIO = 0.6565656565656566;
	
	/**
	 * The optimal height of the cover image
	 */
	public static final int OPTIMAL_HEIGHT = 320;
	
	/**
	 * The optimal width of the cover image, given the aspect ratio and the optimal height
	 */
	public static final int OPTIMAL_WIDTH = getCoverWidth(OPTIMAL_HEIGHT);

	/**
	 * A cached DecimalFormatSymbols for the default locale
	 */
	private static final DecimalFormatSymbols DECIMAL_FORMAT_SYMBOLS = new DecimalFormatSymbols();
	
	/**
	 * A simple date format (yyyy-MM-dd)
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * Closes the given {@link Closeable} if it is not null. Any exceptions occurring during a close
	 * operation are silently swallowed.
	 * 
	 * @param c the Closeable to close
	 */
	public static void close(Closeable c) {
		// Null is accepted so callers can close in a finally block without checking whether the
		// stream was ever opened. Only Exception is caught; Errors still propagate.
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Tries to find a title from a media file. The potential titles are passed as parameters, and
	 * the first one that is not null and not empty is returned. If no such title can be found, then
	 * the name of the parent folder is returned.
	 * 
	 * @param f the media file for which to build a title
	 * @param suggestedTitle potential suggestions for the title
	 * @return a non-null, non-empty title
	 */
	public static String buildTitle(File f, String... suggestedTitle) {
		// Whitespace-only suggestions are skipped, but the chosen one is returned untrimmed.
		if (suggestedTitle != null && suggestedTitle.length > 0) {
			for (String curTitle : suggestedTitle) {
				if (curTitle != null && curTitle.trim().length() != 0) {
					return curTitle;
				}
			}
		}

		// Requires f to have a parent directory, since getParentFile() returns null for a bare
		// file name.
		return f.getParentFile().getName();
	}
	
	/**
	 * Tries to find a chapter from a media file. The potential chapters are passed as parameters,
	 * and the first one that is not null and not empty is returned. If no such title can be found,
	 * then the name of the file is returned.
	 * 
	 * @param f the media file for which to build a chapter name
	 * @param suggestedChapters potential suggestions for the chapter name
	 * @return a non-null, non-empty chapter name
	 */
	public static String buildChapter(File f, String... suggestedChapters) {
		if (suggestedChapters != null && suggestedChapters.length > 0) {
			for (String curChapter : suggestedChapters) {
				if (curChapter != null && curChapter.trim().length() != 0) {
					return curChapter;
				}
			}
		}

		// Falls back to the full file name, extension included.
		return f.getName();
	}

	/**
	 * Returns the first non-empty value in the given array. If isInteger is set, the first integer
	 * value is preferred. If no such value is found, null is returned.
	 * 
	 * @param vals the values from which to return the first value
	 * @param isInteger if true, then the first integer value is returned if there is one
	 * @return the first value
	 */
	public static String getFirstValue(String[] vals, boolean isInteger) {
		// The integer pass runs first. With [" ", "abc", " 12 "] and isInteger the result is "12"
		// (trimmed); without it the result is "abc" (untrimmed). vals must not be null.
		if (isInteger) {
			for (String str : vals) {
				if (str != null && str.trim().matches("\\d+")) {
					return str.trim();
				}
			}
		}
		
		for (String str : vals) {
			if (str != null && str.trim().length() != 0) {
				return str;
			}
		}

		// Also reached for an empty array.
		return null;
	}
	
	/**
	 * Converts the given list of strings to an array.
	 * 
	 * @param strings the strings to convert
	 * @return the array of strings
	 */
	public static String[] toStringArray(List<String> strings) {
		// The array is sized exactly, so toArray fills and returns this same array.
		String[] ret = new String[strings.size()];
		return strings.toArray(ret);
	}
	
	/**
	 * Checks if the given collection has data
	 * 
	 * @param collection the collection to check
	 * @return true if it has data
	 */
	public static boolean hasData(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
	
	/**
	 * Reverses the given source map, which must be one to one
	 * 
	 * @param source the source map
	 * @return the reverse map
	 */
	public static <K,V> Map<V,K> reverseMap(Map<K,V> source) {
		Map<V,K> ret = new HashMap<V,K>(source.size());
		
		for (Map.Entry<K,V> entry : source.entrySet()) {
			// The one-to-one rule is checked only when assertions are enabled. Otherwise a
			// duplicate value keeps the key seen last in iteration order.
			K existing = ret.put(entry.getValue(), entry.getKey());
			assert existing == null;
		}
		
		// The result is read-only, and put on it throws UnsupportedOperationException.
		return Collections.unmodifiableMap(ret);
	}
	
	/**
	 * Generates an MD5 for the given byte array
	 * 
	 * @param bytes the bytes from which to generate the md5
	 * @return an MD5 for the given bytes
	 */
	public static String generateMd5(byte[] bytes) {
		String ret;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] md5Binary = messageDigest.digest(bytes);
			// Each byte becomes two lowercase hex digits, so the 16-byte digest gives 32
			// characters. Masking with 0xff turns the signed byte into 0..255 before formatting.
			StringBuilder md5 = new StringBuilder(md5Binary.length * 2);
			for (byte curByte : md5Binary) {
				md5.append(String.format("%02x", curByte & 0xff));			
			}
			ret = md5.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// In this case the result is the decimal byte listing rather than a hex digest, so its
			// length and format differ.
			ret = Arrays.toString(bytes);
		}
		return ret;
	}
	
	/**
	 * Returns the MD5 hash for the given file
	 * 
	 * @param f the file of which to obtain the MD5
	 * @return the MD5 of the contents of the file
	 * @throws IOException if an error occurs while reading the file
	 */
	public static String generateMd5FromFile(File f) throws IOException {
		// The whole file is loaded into memory before hashing.
		FileInputStream fis = new FileInputStream(f);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			pipe(fis, baos);
		} finally {
			GeneralUtilities.close(fis);
		}
		baos.close();
		
		return GeneralUtilities.generateMd5(baos.toByteArray());
	}
	
	/**
	 * Returns the file name (without extension) of the given file
	 * 
	 * @param f the file
	 * @return the name without extension
	 */
	public static String getFileNameWithoutExtension(File f) {
		String ret = f.getName();
		// The check i > 0 keeps names that only start with a dot intact. ".nomedia" stays as it
		// is, while "a.b.mp3" becomes "a.b".
		int i = ret.lastIndexOf('.');
		if (i > 0) {
			ret = ret.substring(0, i);
		}
		
		return ret;
	}
	
	/**
	 * Backs up the original file is a new one named .bak.originalname. If the target backup file
	 * already exists, it will be overwritten.
	 * 
	 * @param f the file to backup
	 * @return the backup file, or null if the operation failed or there was no such file
	 */
	public static File backupFile(File f) {
		File backup = null;
		// A missing source is logged and yields null rather than an error.
		if (!f.exists()) {
			MainLogger.debug("Not backing up file %s, it does not exist", f);
		} else {			
			// The ".bak." prefix is five characters long, and revertFromBackup strips exactly five
			// characters to recover the name.
			backup = new File(f.getParentFile(), ".bak." + f.getName());
			try {
				backup = copyFile(f, backup);
			} catch (IOException e) {
				MainLogger.throwable(e, "Error backing up file %s to %s: %s", f, backup, e);
				backup = null;
			}
		}
		
		return backup;
	}
	
	/**
	 * Copies the source file to the target file
	 * 
	 * @param f the source file
	 * @param target the target file
	 * @throws IOException if an error occurs during the operation
	 * @return the given destination file
	 */
	public static File copyFile(File f, File target) throws IOException {
		MainLogger.debug("Copying file %s to %s", f, target);
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(f);
			// An existing target is truncated and overwritten.
			fos = new FileOutputStream(target);
			pipe(fis, fos);
		} finally {
			// Both streams are closed even when the copy fails.
			GeneralUtilities.close(fis);
			GeneralUtilities.close(fos);
		}
		
		return target;
	}
	
	/**
	 * Copies recursively a source folder (or file) to the target folder (or file)
	 * 
	 * @param src the source folder or file
	 * @param trg the target folder or file
	 * @return true if the operation was successful, false if any error occured
	 * @throws IOException if an i/o error occurs
	 */
	public static boolean copyFolder(File src, File trg) throws IOException {
		MainLogger.debug("Copying directory %s to %s", src, trg);
		boolean result = true;
		
		// A missing source or a plain file gives false without copying anything.
		if (!src.exists() || !src.isDirectory()) {
			result = false;
		} else {
			// mkdirs also returns false when the folder already exists, so the check that follows
			// decides instead.
			trg.mkdirs();
			if (!trg.exists() || !trg.isDirectory()) {
				result = false;
			} else {
				// An IOException from any file copy propagates and stops the walk, leaving a
				// partial copy in trg. Entries that are neither file nor directory are skipped.
				for (File f : src.listFiles()) {
					File curTarget = new File(trg, f.getName());
					
					if (f.isFile()) {
						copyFile(f, curTarget);
					} else if (f.isDirectory()) {
						result &= copyFolder(f, curTarget);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Recursively removes the src folder if everything goes ok
	 * 
	 * @param src the source folder or file
	 * @return true if the operation was successful, false if any error occurred
	 */
	public static boolean removeFolder(File src) {
		MainLogger.debug("Removing directory %s", src);
		
		boolean result = true;
		// A missing path or a plain file is reported as success, and nothing is deleted.
		if (src.exists() && src.isDirectory()) {
			boolean success = true;
			for (File f : src.listFiles()) {
				if (f.isFile()) {
					// &= keeps deleting the remaining entries after a failure instead of stopping.
					success &= f.delete();
				} else if (f.isDirectory()) {
					success &= removeFolder(f);
				}
			}
			
			// The non-short-circuit & still attempts src.delete() when a child failed. That delete
			// then fails on the non-empty folder, and the result is false.
			result = success & src.delete();
		}
		
		return result;
	}
	
	/**
	 * Renames the given backup file removing the prefix ".bak." from its name
	 * 
	 * @param backup the backup file
	 * @return true if the rename operation worked, false otherwise
	 */
	public static boolean revertFromBackup(File backup) {
		// Assumes the name starts with the five-character ".bak." prefix written by backupFile. A
		// name shorter than five characters throws.
		File orig = new File(backup.getParentFile(), backup.getName().substring(5));
		return backup.renameTo(orig);
	}

	/**
	 * Pipes the bytes from the given input stream to the given output stream. Neither the streams
	 * nor the buffer are closed or reset by this method.
	 * 
	 * @param is the input stream to read
	 * @param os the output stream to write
	 * @throws IOException if an error occurs during the transfer
	 */
	public static void pipe(InputStream is, OutputStream os) throws IOException {
		// The buffer is allocated per call, so concurrent pipes do not share it.
		byte[] buffer = new byte[BUFFER_SIZE];
		int len;
		
		do {
			// read may return 0 before the end of the stream; only -1 ends the loop.
			len = is.read(buffer, 0, BUFFER_SIZE);
			if (len > 0) {
				os.write(buffer, 0, len);
			}
		} while(len >= 0);
	}
	
	/**
	 * Downloads the data from the given url and returns them as a byte array.
	 * 
	 * @param sURL the URL to retrieve the data
	 * @return the downloaded bytes
	 * @throws IOException if an error occurs
	 */
	public static byte[] downloadUrl(String sURL) throws IOException {
        // The stream opened here is closed by readStreamData.
        URL url = new URL(sURL);

        InputStream is = url.openStream();
        return readStreamData(is);
	}
	
	/**
	 * Reads all the data from the given input stream and returns them as a byte array. The stream
	 * is closed after the operation.
	 * 
	 * @param is the input stream to read
	 * @return the data as a byte array
	 * @throws IOException if an error occurs while writing to the buffer
	 */
	public static byte[] readStreamData(InputStream is) throws IOException {
		// Closing a ByteArrayOutputStream has no effect, so the bytes stay readable afterwards.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			pipe(is, baos);
		} finally {
			GeneralUtilities.close(is);
		}
		baos.close();
		return baos.toByteArray();
	}
	
	/**
	 * Returns true if the given string is not null nor empty.
	 * 
	 * @param s the string to check
	 * @return true if the string has data
	 */
	public static boolean hasData(String s) {
		return s != null && s.trim().length() > 0;
	}
	
	/**
	 * Returns true if the given sequence is not null nor empty.
	 * 
	 * @param s the string to check
	 * @return true if the string has data
	 */
	public static boolean hasData(CharSequence s) {
		// A String argument binds to hasData(String) at compile time. This overload serves other
		// sequences such as StringBuilder.
		return s != null && toString(s).trim().length() > 0;
	}
	
	/**
	 * Returns true if the given string is not null, not empty, and not the string "null"
	 * 
	 * @param s the string to check
	 * @return true if the string has data and is not the null string
	 */
	public static boolean hasDataNonNullString(String s) {
		// Rejects the literal text "null" in any case and with surrounding spaces, e.g. " NULL ".
		return s != null && s.trim().length() > 0 && ! s.trim().equalsIgnoreCase("null");
	}
	
	/**
	 * Creates the given image and saves it to file using the file DAL provided by the Repository
	 * 
	 * @param data the image data to save
	 * @param extension the extension to use (e.g. "jpg")
	 * @return the new image
	 */
	public static Image createAndSaveImage(byte[] data, String extension) {
		Image img = new Image();
		// The MD5 of the data is the key under which the file DAL saves it, so identical data
		// yields the same key.
		img.setMd5(GeneralUtilities.generateMd5(data));
		File file = Repository.getFileDal().saveImage(data, img.getMd5(), extension);
		
		img.setFile(file);
		// The length is narrowed to int. The image occupies the whole file, hence offset 0.
		img.setLength((int)file.length());
		img.setOffset(0);

		return img;
	}
	
	/**
	 * Returns the string obtained by invoking toString() on the given charsequence, or null if the
	 * charsequence is null.
	 * 
	 * @param seq the sequency
	 * @return the string obtained by invoking toString()
	 */
	public static String toString(CharSequence seq) {
		return seq == null ? null : seq.toString();
	}
	
	/**
	 * Standardized method for getting the cover width based on the height.
	 * 
	 * @param height the height of the cover in pixels
	 * @return the width of the cover in pixels, according to the cover ratio
	 */
	public static int getCoverWidth(int height) {
		// Truncates toward zero. Height 320 gives 210.10..., so OPTIMAL_WIDTH is 210, and height
		// 150 gives 98. COVER_RATIO is a compile-time constant, so it is already set when
		// OPTIMAL_WIDTH is initialized through this method.
		return (int)(GeneralUtilities.COVER_RATIO * height);
	}
	
	/**
	 * Puts the thread to sleep. Calls to this method should be avoided as much as possible.
	 * 
	 * @param sleepTime sleep time in milliseconds
	 */
	public static void sleep(long sleepTime) {
		try {
			// An interrupt ends the sleep early and is not rethrown, so the caller cannot tell it
			// apart from a full sleep.
			Thread.sleep(sleepTime);
		} catch (InterruptedException ie) {
		}
	}
	
	/**
	 * Converts the given object to an enum value of the given enum class
	 * @param <C> the generic enum class
	 * @param cls the enum class
	 * @param obj the object that will be used to identify the enum value
	 * @return an enum value of the given enum class, or null if the object could not be parsed a 
	 * valid value of the enum
	 */
	public static <C extends Enum<C>> C objectToEnum(Class<C> cls, Object obj) {
		C ret;
		if (obj == null) {
			ret = null;
		} else {
			String str = obj.toString();
			// Whitespace-only text yields null. Other text is not trimmed before matching, so "
			// NEVER" matches nothing.
			if (str.trim().length() == 0) {
				ret = null;
			} else {
				EnumSet<C> enumValues = EnumSet.allOf(cls);
				for (C enumValue : enumValues) {
					// Matching on name() ignores case, so "playing" finds PLAYING.
					if (enumValue.name().equalsIgnoreCase(str)) {
						return enumValue;
					}
				}
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns a string representation of the given object, but calls toString only if the object is
	 * not null.
	 * 
	 * @param obj the object for which to retrieve a string representation
	 * @return a string representation of the given object
	 */
	public static String nullSafeString(Object obj) {
		return obj == null ? "" : obj.toString();
	}
	
	/**
	 * Returns the maximum length of the given array of strings.
	 * 
	 * @param origLabels the array of labels to inspect
	 * @return the maximum length of the labels
	 */
	public static int getMaxLength(String[] origLabels) {
		int maxLen = 0;
		// Elements must be non-null. An empty array gives 0.
		for (String label : origLabels) {
			if (label.length() > maxLen) {
				maxLen = label.length();
			}
		}
		
		return maxLen;
	}

	/**
	 * Gets an integer from the given bundle
	 * 
	 * @param extras the bundle
	 * @param code the code to use for retrieving the integer
	 * @return an integer, or null if not found
	 */
	public static Integer getIntegerFromBundle(Bundle extras, String code) {
		Integer ret;
		Object value = extras.get(code);
		if (value == null) {
			ret = null;
		} else {
			try {
				// Parsing goes through toString, so both Integer extras and numeric strings such
				// as "12" work. Values outside the int range fail and yield null.
				ret = Integer.valueOf(value.toString());
			} catch (Exception e) {
				MainLogger.warn("Error parsing bundle integer %s value '%s': %s", code, value, e);
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Convenience - converts nulls or empty strings to empty strings. Any other data is returned
	 * unchanged.
	 * 
	 * @param str the input string
	 * @return a filter string
	 */
	public static String getString(String str) {
		// Whitespace-only input becomes "", but strings with data are returned untrimmed.
		return !hasData(str) ? "" : str;
	}

	/**
	 * Serializes the given object to a byte array. The object can be later reconstructed using
	 * {@link #decompressAndDeserialize(byte[])}. Serialization is performed locally into a memory
	 * buffer. If the object cannot be serialized, then it's simply ignored and null is returned, so
	 * that this method can be safely called to potentially non-serializable objects.
	 * 
	 * @param o the object to serialize
	 * @return the bytes for the serialized object, or null if the operation wasn't successful
	 */
	public static byte[] serializeAndCompress(Object o) {
		byte[] bytes = null;
		// A null object returns null without logging.
		if (o != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				GZIPOutputStream zos = new GZIPOutputStream(baos);
				ObjectOutputStream oos = new ObjectOutputStream(zos);
				oos.writeObject(o);
				oos.flush();
				// Closing oos writes the GZIP trailer. Reading baos before this would give
				// truncated data.
				oos.close();
				bytes = baos.toByteArray();
			} catch (Exception e) {
				MainLogger.throwable(e, "Error serializing/zipping data: %s", e);
			}
		}

		return bytes;
	}
	
	/**
	 * The inverse of {@link #serializeAndCompress(Object)}. It decompresses the given data, and if
	 * they are successfully decompressed then it performs deserialization. If the data is
	 * invalid, then this method merely logs the exception but ignores it otherwise. It then returns
	 * a valid object or null if the operation didn't succeed.
	 * 
	 * @param data the data to de-serialize
	 * @return the de-serialized object or null if a problem occurred
	 */
	public static Object decompressAndDeserialize(byte[] data) {
		Object ret;
		// Null or empty input returns null without logging.
		if (data == null || data.length == 0) {
			ret = null;
		} else {			
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				GZIPInputStream gis = new GZIPInputStream(bais);
				ObjectInputStream ois = new ObjectInputStream(gis);
				// Only data produced by serializeAndCompress reads back. Plain serialized bytes
				// fail the GZIP header check and yield null.
				ret = ois.readObject();
				ois.close();
			} catch (Exception e) {
				MainLogger.throwable(e, "Error deserializing/unzipping data: %s", e);
				ret = null;
			}
		}
		
		return ret;
	}
	
	/**
	 * Given an object, returns its string representation, or an empty string if it is null.
	 * 
	 * @param o the object for which to get the string representation
	 * @return the string representation
	 */
	public static String getSafeString(Object o) {
		return o != null ? o.toString() : "";
	}
	
	/**
	 * De-serializes the object at the given file
	 * 
	 * @param file the file containing the object to de-serialize
	 * @param isZip if true, then the inputstream will be wrapped into a gzip inputstream prior
	 * to de-serialization
	 * 
	 * @return the de-serialized object
	 * @throws PersistenceException if a problem occurs while de-serializing the file
	 */
	public static Object deserializeFile(File file, boolean isZip) throws PersistenceException {
		// Throwable is caught, so Errors too are logged and rethrown as PersistenceException.
		InputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// isZip must match the zipped flag the file was written with by serializeObject.
			if (isZip) {
				fis = new GZIPInputStream(fis);
			}
			ObjectInputStream ois = new ObjectInputStream(fis);
			
			Object ret = ois.readObject();
			// Closing ois also closes the wrapped streams. Calling close again on fis has no
			// further effect.
			ois.close();
			fis.close();
			return ret;
		} catch (Throwable e) {
			MainLogger.throwable(e, "Error de-serializing file %s: %s", file, e);
			throw new PersistenceException(e);
		} finally {
			GeneralUtilities.close(fis);
		}
	}

	/**
	 * Serializes the given object to the given target file
	 * 
	 * @param object the object to serialize
	 * @param file the file to serialize to
	 * @param zipped if true, then the internal streams will be zipped as well
	 * @throws PersistenceException if an error occurs while writing the file
	 */
	public static void serializeObject(Serializable object, File file, boolean zipped) throws PersistenceException {
		OutputStream fos = null;
		try {
			// An existing file is overwritten.
			fos = new FileOutputStream(file);
			if (zipped) {
				fos = new GZIPOutputStream(fos);
			}
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			
			oos.writeObject(object);
			// When zipped, closing oos writes the GZIP trailer, and the file is incomplete until
			// then.
			oos.close();
			fos.close();
		} catch (Throwable e) {
			MainLogger.throwable(e, "Error serializing file %s: %s", file, e);
			throw new PersistenceException(e);
		} finally {
			GeneralUtilities.close(fos);
		}
	}

	/**
	 * Returns today's date in the format yyyy-MM-dd
	 * 
	 * @return today's date in the format yyyy-MM-dd
	 */
    public static String getTodayDate() {
		// Uses the default time zone. Zeroing the time fields does not change the yyyy-MM-dd text.
		GregorianCalendar today = new GregorianCalendar();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		
		return GeneralUtilities.dateToString(today.getTime());
	}
    
	/**
	 * Returns a date which is daysAgo days before today in the format yyyy-MM-dd
	 * 
	 * @param daysAgo the number of days before today
	 * @return a date in the format yyyy-MM-dd which is daysAgo days before today
	 */
    public static String getPastDate(int daysAgo) {
		GregorianCalendar today = new GregorianCalendar();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		
		// Calendar.add carries into earlier months and years. A negative daysAgo gives a future
		// date.
		today.add(Calendar.DAY_OF_MONTH, -daysAgo);
		
		return GeneralUtilities.dateToString(today.getTime());
	}
	
    /**
     * Returns the given date in the format yyyy-MM-dd
     *
     * @return the given date in the format yyyy-MM-dd
     */
	public static String dateToString(Date date) {
		// DATE_FORMAT is shared with stringToCalendarDate and uses the default time zone.
		// SimpleDateFormat holds mutable state, so this instance must not be used by several
		// threads at once.
		return DATE_FORMAT.format(date);
	}

	/**
	 * Converts the date string (which must be in the format yyyy-MM-dd) to a gregorian calendar
	 * 
	 * @param date the date string
	 * @return a gregorian calendar with the given date (or today's date in some error cases)
	 */
	public static GregorianCalendar stringToCalendarDate(String date) {
		GregorianCalendar ret;
		try {
			ret = new GregorianCalendar();
			// Parsing is lenient, so month 13 rolls into the next year, and text after a valid
			// date is ignored. On success the time is midnight.
			Date d = DATE_FORMAT.parse(date);
			ret.setTime(d);
		} catch (ParseException e) {
			MainLogger.throwable(e, "Error parsing calendar from date %s: %s", date, e);
			// The fallback is today's date with the current time of day, not midnight.
			ret = new GregorianCalendar();
		}
		
		return ret;
	}

	/**
	 * Returns the string representation of the given value with the given number of decimal digits
	 * 
	 * @param value the double value to format
	 * @param decimalDigits the number of decimal digits
	 * @return the string representation of the given value
	 */
	public static String doubleToString(double value, int decimalDigits) {
		// Uses the default locale, so 1.5 with 2 digits gives "1.50" or "1,50". A negative digit
		// count makes an invalid format and throws.
		return String.format("%." + decimalDigits + "f", value);
	}

	/**
	 * Attempts to convert a string to a double. In case of error, returns the default value.
	 * It takes into account any decimal point delimiter (comma or dot) specific to the current
	 * locale.
	 * 
	 * @param speedStr the string value to convert
	 * @param defaultSpeed the value to return in case of error
	 * @return a double value
	 */
	public static double stringToDouble(String speedStr, double defaultSpeed) {
		double ret = defaultSpeed;

		if (speedStr != null) {
			MainLogger.debug("Double value before replacing char is %s", speedStr);
			// The symbols were cached for the default locale at class load, so a later locale
			// change is not picked up. A null string leaves the default.
			char currentDelimiter = GeneralUtilities.DECIMAL_FORMAT_SYMBOLS.getDecimalSeparator();
			// The locale separator becomes '.', the only separator Double.valueOf accepts. Under a
			// comma locale, "1,25" becomes "1.25".
			String speedValueWithPoints = speedStr.trim().replace(currentDelimiter, '.');
			MainLogger.debug("Double value after replacing char is %s", speedValueWithPoints);
			try {
				ret = Double.valueOf(speedValueWithPoints);
			} catch (Exception e) {
				MainLogger.warn("Failed to parse double value %s, error is %s. Trying to replace commas", speedValueWithPoints, e);
				// retry with any commas replaced by dots
				try {
					// Covers a comma typed under a dot locale, e.g. "1,25" becomes "1.25". If this
					// also fails, the default is kept.
					ret = Double.valueOf(speedValueWithPoints.replace(',', '.'));
				} catch (Exception e2) {
					MainLogger.warn("Failed to parse speed value after replacing commas");
					MainLogger.throwable(e, "Error parsing speed value '%s': %s", speedValueWithPoints, e);
				}
			}
		}

		return ret;
	}

	/**
	 * Given a set of strings (assumed to be bounded by the same start and end delimiters) will
	 * determine and return the common string suffix.
	 * 
	 * @param strings the set of strings to compare
	 * @return a string representing the common suffix
	 */
	public static String getCommonSuffix(List<String> strings) {
		String ret;
		if (strings.isEmpty()) {
			ret = "";
		} else {
			// The suffix is found by reversing each string, taking the common prefix and reversing
			// back. For example, "a01.mp3" and "a02.mp3" give ".mp3".
			List<String> reverseStrings = new ArrayList<String>(strings.size());
			for (String str : strings) {
				// A null or blank entry means there is no common suffix.
				if (! hasData(str)) {
					return "";
				}
				reverseStrings.add(reverse(str));
			}
			
			// Inherits the prefix rule that a match equal to the whole first string is reported as
			// "".
			ret = reverse(getCommonPrefix(reverseStrings));
		}
		return ret;
	}
	
	/**
	 * Reverses the string in the given item
	 * 
	 * @param item the string to reverse
	 * @return the reverse string of the given item
	 */
	private static String reverse(String item) {
		return new StringBuilder(item).reverse().toString();
	}

	/**
	 * Given a set of strings (assumed to be bounded by the same start and end delimiters) will
	 * determine and return the common string prefix.
	 * 
	 * @param strings the set of strings to compare
	 * @return a string representing the common prefix
	 */
	public static String getCommonPrefix(List<String> strings) {
        String ret;
		if (strings.isEmpty()) {
			ret = "";
		} else {
			for (String str : strings) {
				if (!GeneralUtilities.hasData(str)) {
					return "";
				}
			}
			
			String commonPrefix = strings.get(0);
			// Each pass shrinks commonPrefix to the part it shares with the next string, so it
			// only gets shorter. "Ch01", "Ch02", "Ch10" give "Ch0" and then "Ch".
			for (int index = 1; index < strings.size(); index++) {
                // let's compare to the last known match
                String name = strings.get(index);
                int lastMatch = - 1;
                int i = 0;
                while (true) {
                    if (i >= Math.min(name.length(), commonPrefix.length()) || name.charAt(i) != commonPrefix.charAt(i)) {
                        break;
                    }
                    lastMatch = i;
                    i++;
                }

                // With no shared first character, later strings cannot match either, so the loop
                // stops.
                if (lastMatch < 0) {
                    commonPrefix = "";
                    break;
                }

                commonPrefix = name.substring(0, lastMatch + 1);
            }

            // A prefix equal to the whole first string counts as no prefix. A single-element list,
            // or ["Book", "Book 2"], gives "".
            if (commonPrefix.equals(strings.get(0))) {
                ret = "";
            } else {
                ret = commonPrefix;
            }
        }

        return ret;
	}

	/**
	 * Given the name of a file, returns a new file name which would be the incremented version of
	 * the original file name (e.g. Book.m4b would be Book[1].m4b). If a previous increment has been
	 * done (e.g. Book[45].m4b), then a further increment will be done (e.g. Book[46].m4b).
	 * 
	 * @param origFileName the original file name
	 * @return an incremented file name
	 */
	public static String incrementFileNameUsingBrackets(String origFileName) {
		String name;
		String ext;
		int i = origFileName.lastIndexOf('.');
		// A leading dot counts as an extension here, so ".m4b" becomes "[1].m4b".
		if (i >= 0) {
			name = origFileName.substring(0, i);
			ext = origFileName.substring(i);
		} else {
			name = origFileName;
			ext = "";
		}
		
		// Only a trailing "[n]" with n a positive int is incremented: "Book[45]" becomes
		// "Book[46]". "Book[0]" or "Book[x]" get "[1]" appended, e.g. "Book[x][1]".
		if (name.endsWith("]")) {
			int startBracket = name.lastIndexOf('[');
			if (startBracket < 0) {
				name += "[1]";
			} else {
				String innerValue = name.substring(startBracket + 1, name.length() - 1);
				Integer readInt;
				try {
					readInt = Integer.parseInt(innerValue);
				} catch (NumberFormatException nfe) {
					readInt = null;
				}
				if (readInt == null || readInt <= 0) {
					name += "[1]";
				} else {
					String prefix = name.substring(0, startBracket);
					name = prefix + "[" + (readInt + 1) + "]";
				}
			}
		} else {
			name += "[1]";
		}
		
		return name + ext;
	}

}
