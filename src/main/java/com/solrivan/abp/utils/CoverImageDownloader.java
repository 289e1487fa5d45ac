/*
 * Finds and saves cover images for a book. It cleans up the title, builds a quoted search query
 * with the artist, and downloads the image search response. Each result object is cut out of the
 * text by a string scan, and its url, width and height are read with a regex. Each candidate is
 * then downloaded, checked to see that it decodes, and saved through GeneralUtilities until
 * maximumCovers is reached. Errors are logged rather than thrown, so callers may get an empty or
 * partial list.
 */
package com.solrivan.abp.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Display;

import com.solrivan.abp.ds.Image;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A book cover downloader.
 */
public class CoverImageDownloader {

    /**
     * Each result object in the response starts with this text. Parsing locates results by
     * searching for it rather than by using a JSON parser.
     */
    private static final String PREFIX_SECTION = "{\"GsearchResultClass\":";
    /**
     * Suffixes are checked in this order and each is removed at most once. For example, "Foo
     * Unabridged" loses "unabridged", and then "abridged" no longer matches "Foo ".
     */
    private static final List<String> SUFFIXES_TO_REMOVE = Arrays.asList("unabridged", "abridged", "unabr");
    /**
     * Captures only "key":"value" pairs whose value is quoted, so width and height must arrive as
     * quoted strings for a result to be kept.
     */
    private static final Pattern PATTERN = Pattern.compile("\"([^\"]*)\":\"([^\"]*)\",?");
    /**
     * Strips one to four leading digits, dashes, underscores or spaces, but only if the rest still
     * contains another character. "01 - Dune" keeps " Dune", while "1984" does not match and is
     * kept whole.
     */
    private static final Pattern TITLE_PREFIX_PATTERN = Pattern.compile("[\\d\\-_\\s]{1,4}(.*[^\\d\\-_\\s].*)");

    /**
     * Downloads cover images for a given book.
     *
     * @param activity        the activity downloading the images
     * @param title           the title of the book
     * @param artist          the artist or the author of the book
     * @param maximumCovers   the maximum number of covers to download
     *
     * @return a list of downloaded images
     */
    public static List<Image> downloadBookImages(Activity activity, String title, String artist, int maximumCovers) {
        // The display size is only logged and plays no part in choosing covers.
        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        MainLogger.debug("Downloading covers for %s. Device Dimensions are %dx%d", title, width, height);

        String formattedTitle = formatTitle(title);
        // The quoted title and the quoted word cover are joined with no separator. The artist,
        // when present, is appended after a space.
        String urlString = String.format("\"%s\"", formattedTitle);
        urlString += String.format("\"%s\"", "cover");

        if (GeneralUtilities.hasData(artist)) {
            urlString += String.format(" \"%s\"", artist);
        }

        Set<Image> foundImages = new HashSet<Image>();
        try {
            // The whole query, including its quotes and spaces, is encoded so it can be passed as
            // the q parameter.
            urlString = URLEncoder.encode(urlString, "UTF-8");
            urlString = "http://ajax.googleapis.com/ajax/services/search/images?q=" + urlString + "&v=1.0";
            MainLogger.debug("Downloading images URL %s", urlString);
            byte[] bytes = GeneralUtilities.downloadUrl(urlString);
            // The bytes are decoded with the platform default charset.
            String page = new String(bytes);
            List<ImageData> metadata = parseResultImages(page);
            MainLogger.debug("Found %d covers", metadata.size());

            for (int j = 0, imagesSize = metadata.size(); j < imagesSize; j++) {
                ImageData data = metadata.get(j);
                MainLogger.debug("Got cover %s", data);

                // Badly sized images are skipped unless it is the last chance to get any cover
                if (!data.isDimensionsOk() && (foundImages.size() > 0 || j < imagesSize - 1)) {
                    // For example, with 3 results and nothing saved yet, a badly sized result at j
                    // = 0 or 1 is skipped but one at j = 2 is still tried. Once any image is
                    // saved, every badly sized result is skipped.
                    MainLogger.debug("Skipping url %s (dimensions are %dx%d)", data.getUrl(), data.getWidth(), data.getHeight());
                    continue;
                }

                try {
                    byte[] binary = GeneralUtilities.downloadUrl(data.getUrl());
                    // The image is decoded only to check that the bytes are a valid image, and the
                    // raw bytes are what gets saved.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(binary, 0, binary.length);
                    if (bitmap == null) {
                        MainLogger.warn("Cannot decode image downloaded from %s. Cover will be skipped", data.getUrl());
                        continue;
                    }
                    // The bitmap is not kept, so its pixel memory is freed right away.
                    bitmap.recycle();

                    // Every image is saved with a jpg extension whatever format was downloaded.
                    Image image = GeneralUtilities.createAndSaveImage(binary, "jpg");
                    // Being a HashSet, equal Images are stored once and the returned order is not
                    // defined.
                    foundImages.add(image);
                    // The size is checked after adding, so a maximumCovers of 0 or less still
                    // yields one image before the loop stops.
                    if (foundImages.size() >= maximumCovers) {
                        MainLogger.debug("Got maximum (%d) covers for book %s - that's enough", maximumCovers, title);
                        break;
                    }
                } catch (IOException e) {
                    // A failure on one cover is logged and the loop moves on to the next result.
                    MainLogger.throwable(e, "Error downloading cover %d (at url %s) for %s: %s", j, data.getUrl(), title, e);
                }
            }
        } catch (Exception e) {
            // Any other failure, such as in the search download, ends the whole loop, but covers
            // saved so far are still returned.
            MainLogger.throwable(e, "Error downloading covers for %s: %s", title, e);
        }

        return new ArrayList<Image>(foundImages);
    }

    /**
     * Removes a numbering prefix, then known edition suffixes, then trailing non-alphanumeric
     * characters. For example, "Dune - Unabridged" becomes "Dune - " and then "Dune".
     */
    private static String formatTitle(String title) {
        String formattedTitle = title;
        Matcher matcher = TITLE_PREFIX_PATTERN.matcher(formattedTitle);
        if (matcher.matches()) {
            formattedTitle = matcher.group(1);
            MainLogger.debug("Title (%s) matches prefix pattern, keeping only suffix '%s'", title, formattedTitle);
        }
        for (String suffix : SUFFIXES_TO_REMOVE) {
            // The comparison is case-insensitive, and the cut is made by the suffix length on the
            // original casing.
            if (formattedTitle.toLowerCase().endsWith(suffix)) {
                MainLogger.debug("Removing suffix %s from title %s", suffix, formattedTitle);
                formattedTitle = formattedTitle.substring(0, formattedTitle.length() - suffix.length());
            }
        }
        // The length check stops an empty or fully trimmed title from reaching charAt(-1). An
        // empty title is returned empty.
        while (formattedTitle.length() > 0 && !Character.isLetterOrDigit(formattedTitle.charAt(formattedTitle.length() - 1))) {
            MainLogger.debug("Removing non alphanumeric character %c at end of %s", formattedTitle.charAt(formattedTitle.length() - 1), formattedTitle);
            formattedTitle = formattedTitle.substring(0, formattedTitle.length() - 1);
        }
        MainLogger.debug("Final formatted title to download is '%s'", formattedTitle);
        return formattedTitle;
    }

    private static List<ImageData> parseResultImages(String page) {
        List<ImageData> result = new ArrayList<ImageData>();

        int index = 0;
        int sectionStart;
        while ((sectionStart = page.indexOf(PREFIX_SECTION, index)) >= 0) {
            // Skipping the opening brace makes the section start at the quote of the class key.
            sectionStart++;
            // The section ends at the first closing brace after its start.
            int sectionEnd = page.indexOf('}', sectionStart);
            if (sectionEnd < 0) {
                // Without a closing brace, the rest of the page is taken as the last section.
                sectionEnd = page.length();
            }
            // The next search starts after this section's closing brace, so sections never
            // overlap.
            index = sectionEnd + 1;
            String section = page.substring(sectionStart, sectionEnd);
            addSectionImage(result, section);
        }

        return result;
    }

    private static void addSectionImage(List<ImageData> result, String section) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        Matcher matcher = PATTERN.matcher(section);
        while (matcher.find()) {
            if (matcher.groupCount() >= 2) {
                String key = matcher.group(1);
                String value = matcher.group(2);
                // If a key repeats within a section, the later value replaces the earlier one.
                map.put(key, value);
            }
        }
        try {
            // A missing or non-numeric width or height makes Integer.valueOf throw. The exception
            // is caught below, and only that section is dropped.
            result.add(new ImageData(map.get("url"), Integer.valueOf(map.get("width")), Integer.valueOf(map.get("height"))));
        } catch (Exception e) {
            MainLogger.throwable(e, "Error adding section image: %s", e);
        }
    }

    /**
     * Simple class used to keep every image metadata together
     */
    private static class ImageData implements Comparable<ImageData> {
        private String url;
        private int width;
        private int height;

        private ImageData(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public boolean isDimensionsOk() {
            // Both sides must be strictly between 100 and 1024, that is, from 101 to 1023 pixels.
            return width < 1024 && height < 1024 && width > 100 && height > 100;
        }

        @Override
        public int compareTo(ImageData imageData) {
            // Orders images by pixel area, width times height, computed as an int.
            int pixels = width * height;
            int otherPixel = imageData.width * imageData.height;
            return Integer.valueOf(pixels).compareTo(otherPixel);
        }

        @Override
        public String toString() {
            return "ImageData{" +
                    "url='" + url + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    '}';
        }
    }
}
