package com.solrivan.abp.ds;

import com.solrivan.abp.utils.GeneralUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The item by which to sort.
 * See  {@link #displayNameToCriterion(String)} for a helper method for getting an enum from its display name.
 */
public enum SortCriterion {
    /**
     * Each constant supplies its own compare, and every one delegates to compareItems, so nulls
     * and the isAscending flag are handled the same way for all criteria.
     */
    ADD_DATE("Added to Library") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            return compareItems(b1.getUserData().getCreated(), b2.getUserData().getCreated(), isAscending);
        }
    },
    DURATION("Duration") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            return compareItems(b1.getDuration(), b2.getDuration(), isAscending);
        }
    },
    PLAY_DATE("Last Played") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            return compareItems(b1.getUserData().getLastPlayed(), b2.getUserData().getLastPlayed(), isAscending);
        }
    },
    UPDATE_DATE("Last Update") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            return compareItems(b1.getUserData().getLastModified(), b2.getUserData().getLastModified(), isAscending);
        }
    },
    TITLE("Title") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            return compareItems(b1.getTitle(), b2.getTitle(), isAscending);
        }
    },
    AUTHOR("Author") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            return compareItems(b1.getArtist(), b2.getArtist(), isAscending);
        }
    },
    GENRE("Genre") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            return compareItems(b1.getGenre(), b2.getGenre(), isAscending);
        }
    },
    YEAR("Year") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            return compareItems(b1.getYear(), b2.getYear(), isAscending);
        }
    },
    FILE_NAME("File Name") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            // Only the first file of each book is compared. A book with no files gets the fixed
            // path /sdcard/zzzz, so next() is never called on an empty collection.
            File f1;
            if (GeneralUtilities.hasData(b1.getFiles())) {
                f1 = b1.getFiles().iterator().next();
            } else {
                f1 = new File("/sdcard/zzzz");
            }
            File f2;
            if (GeneralUtilities.hasData(b2.getFiles())) {
                f2 = b2.getFiles().iterator().next();
            } else {
                f2 = new File("/sdcard/zzzz");
            }
            // Only the last path component is compared, so same-named files in different folders
            // compare as equal.
            return compareItems(f1.getName(), f2.getName(), isAscending);
        }
    },
    FULL_PATH("Full File Path") {
        @Override
        public int compare(Book b1, Book b2, boolean isAscending) {
            File f1;
            if (GeneralUtilities.hasData(b1.getFiles())) {
                f1 = b1.getFiles().iterator().next();
            } else {
                f1 = new File("/sdcard/zzzz");
            }
            File f2;
            if (GeneralUtilities.hasData(b2.getFiles())) {
                f2 = b2.getFiles().iterator().next();
            } else {
                f2 = new File("/sdcard/zzzz");
            }
            // File.compareTo compares whole pathnames lexicographically, so the folder part
            // decides the order before the file name does.
            return compareItems(f1, f2, isAscending);
        }
    };

    /**
     * Enum constants are built before static fields, so the constructor cannot fill this map; the
     * static block fills it once all constants exist. Display names must stay unique, or a later
     * one overwrites an earlier one.
     */
    private static final Map<String, SortCriterion> byDisplayName = new HashMap<String, SortCriterion>();

    static {
        for (SortCriterion criterion : SortCriterion.values()) {
            byDisplayName.put(criterion.getDisplayName(), criterion);
        }
    }

    private final String displayName;

    /**
     * Constructor.
     *
     * @param displayName the display name: a label suitable for showing to users
     */
    SortCriterion(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Compares two books by this criterion.
     * For example, if this criterion is TITLE, the books' titles are compared.
     *
     * @param b1          book one
     * @param b2          book two
     * @param isAscending indicates if a smaller first item should result in a negative number. Otherwise,
     *                    the sort order is reversed
     * @return 0 if the items are "equal"; negative if the first is "smaller" than the second (or its opposite, if isAscending is false);
     *         positive otherwise.
     */
    public abstract int compare(Book b1, Book b2, boolean isAscending);

    /*
    * Null items sort first when ascending and last when descending.
    */
    private static <T extends Comparable<T>> int compareItems(T c1, T c2, boolean isAscending) {
        int ascFactor = isAscending ? 1 : -1;
        int comp = 1;
        if (c1 == null && c2 == null) {
            comp = 0;
        } else if (c2 == null) {
            // Example: ascending with c1 = "A" and c2 = null gives 1, so the null item comes
            // first.
            comp = (isAscending ? 1 : -1);
        } else if (c1 == null) {
            comp = (isAscending ? -1 : 1);
        } else {
            // Descending flips the sign: a compareTo result of 3 becomes -3.
            comp = c1.compareTo(c2) * ascFactor;
        }
        return comp;
    }

    /**
     * Helper method: gets a SortCriterion item from its display name
     *
     * @param displayName the display name to look for
     * @return the appropriate SortCriterion or null
     */
    public static SortCriterion displayNameToCriterion(String displayName) {
        // Exact, case-sensitive lookup; an unknown or null name gives null.
        return byDisplayName.get(displayName);
    }
}
