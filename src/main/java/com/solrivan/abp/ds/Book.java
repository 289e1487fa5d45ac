package com.solrivan.abp.ds;

import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * This class represents an audio book, which is bound to correspond to one physical book in real life.
 * <p/>
 * Note: The equals() method for this object is not implemented, meaning that two objects, even if they represent the same book, will not equal
 * each other. This may be a problem later on if we want to use List.contains() to figure out if we are looking at the same book. If that is
 * needed, we can compare the getTitle() of the objects.
 */
public class Book implements Serializable {
    static final long serialVersionUID = 12345678900002l;

    /**
     * Database key - unique identifier of the book
     */
    private Integer key;
    /**
     * Book title
     */
    private String title;
    /**
     * Book artist / writer
     */
    private String artist = "";
    /**
     * Genre
     */
    private String genre;
    /**
     * Year published
     */
    private Integer year;
    /**
     * Alternative identification mechanisms, such as ISBN
     */
    private Set<BookUri> uris = new HashSet<BookUri>();
    /**
     * Total duration of all the chapters
     */
    private Duration duration;
    /**
     * Audio format, common for all chapters
     */
    private AudioFormat format;
    /**
     * List of images intrinsic to the book
     */
    private List<Image> inherentImages = new ArrayList<Image>();
    /**
     * User-specific data, such as reading position
     */
    private transient UserBookData userData = new UserBookData(new Date());
    /**
     * This list is a special one for display purposes, it contains in it all of the intrinsic images of the book and the chapters. For this we
     * use a list instead of just having them contained in the tree of the book, because we need to make sure duplicates are removed
     */
    private List<Image> imagesToDisplay = new ArrayList<>();
    /**
     * Files that make up this book
     */
    private Set<File> files = new HashSet<>();
    /**
     * Map of chapters, numbered by index. Warning: The index is not related to the track number for the chapter!
     */
    private SortedMap<Integer, Chapter> chapters = new TreeMap<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public Duration getDuration() {
        return duration;
    }

    public void setDuration(Duration duration) {
        this.duration = duration;
    }

    public AudioFormat getFormat() {
        return format;
    }

    public void setFormat(AudioFormat format) {
        this.format = format;
    }

    public List<Image> getInherentImages() {
        return inherentImages;
    }

    /**
     * Builds a new list on each call: book images first, then each chapter's image in index order,
     * skipping nulls and images already present by equals. No field is changed.
     */
    public List<Image> getBookAndChapterInherentImages() {
        List<Image> images = new ArrayList<>(inherentImages);
        for (Chapter chapter : chapters.values()) {
            Image image = chapter.getImage();
            if (image != null && !images.contains(image)) {
                images.add(image);
            }
        }
        return images;
    }


    public void setInherentImages(List<Image> inherentImages) {
        this.inherentImages = inherentImages;
    }

    public List<Image> getImagesToDisplay() {
        return imagesToDisplay;
    }

    /**
     * @return a list of all images that are set to be used in the various functions. See Image.isUse() for this.
     */
    public List<Image> getUsableImages() {
        // Filters imagesToDisplay, so the result is only current after buildDisplayImagesList has
        // run.
        List<Image> list = new ArrayList<>();
        for (Image image : imagesToDisplay) {
            if (image.isUse()) {
                list.add(image);
            }
        }
        return list;
    }

    public void setImagesToDisplay(List<Image> imagesToDisplay) {
        this.imagesToDisplay = imagesToDisplay;
    }

    public SortedMap<Integer, Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(SortedMap<Integer, Chapter> chapters) {
        this.chapters = chapters;
    }

    public void addChapter(int index, Chapter chapter) {
        chapters.put(index, chapter);
    }

    public Set<File> getFiles() {
        return files;
    }

    public void addFile(File f) {
        files.add(f);
    }

    public Integer getKey() {
        return key;
    }

    public boolean containsFile(File f) {
        return files != null && files.contains(f);
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Set<BookUri> getUris() {
        return uris;
    }

    public void setUris(Set<BookUri> uris) {
        this.uris = uris;
    }

    /**
     * This method merges data from another book that has the same title (presumably found on a different folder). The resulting object
     * contains data from both files, where the data is considered appropriate (chapters are added, images are filtered).
     *
     * @param book the book read from a different folder
     */
    public void mergeData(Book book) {
        // Checked only when assertions are enabled; this.title must be non-null either way.
        assert book.title.equals(this.title);

        // Values already set on this book win; the other book only fills fields that are null
        // here.
        if (this.artist == null) this.artist = book.artist;
        if (this.genre == null) this.genre = book.genre;
        if (this.year == null) this.year = book.year;

        this.uris.addAll(book.uris);

        // add accumulates into this.duration, e.g. 3h here plus 2h from the other book leaves 5h
        // on this book.
        this.duration.add(book.duration);

        // After this block userData is never null, which buildDisplayImagesList below relies on.
        if (this.userData != null) {
            this.userData.mergeData(book.userData);
        } else {
            this.userData = book.userData;
        }
        if (this.userData == null) {
            this.userData = new UserBookData();
        }

        // Images whose MD5 is already present are dropped as duplicates
        Set<String> existingMd5s = new HashSet<>();
        for (Image image : inherentImages) {
            existingMd5s.add(image.getMd5());
        }
        // The MD5 set is filled once from this book's images and not updated while adding, so only
        // images present before the merge count as duplicates.
        for (Image img : book.inherentImages) {
            if (existingMd5s.contains(img.getMd5())) {
                MainLogger.debug("Skipping image when merging book " + this.title + ". Duplicate MD5: " + img.getMd5());
            } else {
                this.inherentImages.add(img);
            }
        }

        this.files.addAll(book.files);

        // Chapters from both books are pooled and their old indices dropped; sortAllChapters
        // assigns new ones.
        List<Chapter> allChapters = new ArrayList<>();
        allChapters.addAll(this.chapters.values());
        allChapters.addAll(book.chapters.values());

        // Order matters: play positions follow the new index order, and the display list reads the
        // new chapter map.
        this.chapters = sortAllChapters(allChapters);
        calculateChaptersPlayPositions();
        buildDisplayImagesList();
        MainLogger.verbose("Final chapter map is: %s", this.chapters);
    }

    /**
     * Rebuilt from scratch: book images, then chapter images not already present by equals, then
     * all user data images appended without a duplicate check. userData must be non-null.
     */
    public void buildDisplayImagesList() {
        imagesToDisplay.clear();
        imagesToDisplay.addAll(inherentImages);
        for (Chapter chapter : chapters.values()) {
            Image image = chapter.getImage();
            if (image != null && !imagesToDisplay.contains(image)) {
                imagesToDisplay.add(image);
            }
        }

        MainLogger.debug("%s: Adding user data images, images so far: %d", this.title, imagesToDisplay.size());
        imagesToDisplay.addAll(userData.getImages());
        MainLogger.debug("%s: Total images to display: %d", this.title, imagesToDisplay.size());
    }

    /**
     * Calculates the book and file offset for chapters. Should be run after post-processing is done. An intelligent order of the chapters in the
     * chapter list should have been calculated as well.
     */
    public void calculateChaptersPlayPositions() {
        // Chapters are walked in ascending index order. Play offset sums all earlier chapters;
        // file offset sums only earlier chapters in the same file. E.g. A(file1, 10m), B(file1,
        // 5m), C(file2, 7m) give play offsets 0, 10, 15 and file offsets 0, 10, 0.
        Duration durationSoFar = new Duration(0L);
        Map<File, Duration> fileDurationMap = new HashMap<File, Duration>();

        // I'm calculating duration up until a chapter, then adding the chapter duration
        for (Integer index : chapters.keySet()) {
            Chapter chapter = chapters.get(index);
            File file = chapter.getFile().getFile();

            Duration fileDuration = fileDurationMap.get(file);
            if (fileDuration == null) {
                fileDuration = new Duration(0L);
                fileDurationMap.put(file, fileDuration);
            }

            chapter.setPlayIndex(index);
            // Copies are stored because durationSoFar and the per-file totals keep being added to.
            chapter.setPlayOffset(new Duration(durationSoFar));
            chapter.setPlayDuration(new Duration(chapter.getInherentDuration()));
            chapter.setFileOffset(new Duration(fileDuration));
            fileDuration.add(chapter.getPlayDuration());
            durationSoFar.add(chapter.getInherentDuration());
        }
    }

    public UserBookData getUserData() {
        return userData;
    }

    public void setUserData(UserBookData userData) {
        this.userData = userData;
    }

    /**
     * Ordering rule: by track number when every chapter has a unique one, else by inherent offset
     * when every chapter has one and at most one is zero, else by file, track and name. The
     * returned keys run from 0 to n-1.
     */
    private SortedMap<Integer, Chapter> sortAllChapters(List<Chapter> chapters) {
        boolean allHaveIndex = true;
        boolean allHaveOffset = true;

        int countZeroOffset = 0;
        Set<Integer> indices = new HashSet<>();
        for (Chapter chapter : chapters) {
            // Check whether every chapter has a unique track number
            Integer trackNumber = chapter.getInherentTrackNumber();
            if (trackNumber == null) {
                allHaveIndex = false;
            } else if (indices.contains(trackNumber)) {
                MainLogger.debug("Duplicate index %s (chapter name is %s)", trackNumber, chapter.getName());
                allHaveIndex = false;
            } else {
                indices.add(trackNumber);
            }
            // Check whether every chapter has an inherent offset
            if (chapter.getInherentOffset() == null) {
                allHaveOffset = false;
            } else if (chapter.getInherentOffset().getMillis() == 0) {
                // If there's more than 1 chapter with a zero offset, the offsets can't be used for ordering
                if (countZeroOffset++ > 0 && allHaveOffset) {
                    MainLogger.debug("More than one chapter with zero inherent offset, foregoing allHaveOffset");
                    allHaveOffset = false;
                }
            }
        }
        MainLogger.debug("After processing all chapters, allHaveIndex=%s, allHaveOffset=%s", allHaveIndex, allHaveOffset);

        if (!allHaveIndex) {
            if (allHaveOffset) {
                MainLogger.debug("Sorting chapters during merge - all chapters have offsets");
                Collections.sort(chapters, new ChapterOffsetComparator());
                MainLogger.debug("Sorting chapters during merge, chapter offset sort result is: %s", chapters);
            } else {
                MainLogger.debug("Sorting chapters during merge - not all chapters have offsets");
                Collections.sort(chapters, new ChapterDefaultComparator());
                MainLogger.debug("Sorting chapters during merge, default sort result is: %s", chapters);
            }
        } else {
            MainLogger.debug("Sorting chapters during merge - all chapters have a unique index");
            Collections.sort(chapters, new ChapterIndexComparator());
            MainLogger.debug("Sorting chapters during merge, chapter unique index sort result is: %s", chapters);
        }

        SortedMap<Integer, Chapter> map = new TreeMap<Integer, Chapter>();
        // Keys are dense positions in sorted order, not track numbers.
        for (int i = 0, chaptersSize = chapters.size(); i < chaptersSize; i++) {
            map.put(i, chapters.get(i));
        }
        return map;
    }

    /**
     * Compares track numbers across all files. It is used only when every track number is present
     * and unique, so nulls and the offset tie-break do not arise there.
     */
    private static class ChapterIndexComparator implements Comparator<Chapter> {
        @Override
        public int compare(Chapter o1, Chapter o2) {
            Integer t1 = o1.getInherentTrackNumber();
            Integer t2 = o2.getInherentTrackNumber();

            int result = t1.compareTo(t2);
            if (result == 0) {
                result = ChapterOffsetComparator.offsetSort(o1, o2);
            }
            return result;
        }
    }

    /**
     * Chapters of one file are ordered by the subclass. Across files the file name decides, e.g.
     * /b/1.mp3 before /a/2.mp3; only equal names in different folders keep the full path
     * comparison.
     */
    private static abstract class AbstractChapterComparator implements Comparator<Chapter> {
        @Override
        public int compare(Chapter o1, Chapter o2) {
            int fileComp = o1.getFile().getFile().compareTo(o2.getFile().getFile());
            if (fileComp == 0) {
                fileComp = compareSameFileChapter(o1, o2);
            } else {
                String name1 = o1.getFile().getFile().getName();
                String name2 = o2.getFile().getFile().getName();
                if (!name1.equals(name2)) {
                    fileComp = name1.compareTo(name2);
                }
            }
            return fileComp;
        }

        protected abstract int compareSameFileChapter(Chapter o1, Chapter o2);
    }

    private static class ChapterDefaultComparator extends AbstractChapterComparator {
        @Override
        protected int compareSameFileChapter(Chapter o1, Chapter o2) {
            return defaultSort(o1, o2);
        }

        /**
         * Track numbers decide when both are present and differ; otherwise the names decide, so
         * names must be non-null.
         */
        private static int defaultSort(Chapter o1, Chapter o2) {
            Integer num1 = o1.getInherentTrackNumber();
            Integer num2 = o2.getInherentTrackNumber();
            if (num1 != null && num2 != null) {
                int result = num1.compareTo(num2);
                if (result != 0) {
                    return result;
                }
            }
            // Fall back to comparing the chapter names
            String name1 = o1.getName();
            String name2 = o2.getName();
            int result = name1.compareTo(name2);
            if (result != 0) {
                return result;
            }
            return 0;
        }

    }

    private static class ChapterOffsetComparator extends AbstractChapterComparator {

        @Override
        protected int compareSameFileChapter(Chapter o1, Chapter o2) {

            return offsetSort(o1, o2);
        }

        /**
         * Both inherent offsets must be non-null; equal offsets fall back to defaultSort.
         */
        private static int offsetSort(Chapter o1, Chapter o2) {
            int result = o1.getInherentOffset().compareTo(o2.getInherentOffset());
            if (result == 0) {
                result = ChapterDefaultComparator.defaultSort(o1, o2);
            }
            return result;
        }
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void addUri(BookUri bookUri) {
        this.uris.add(bookUri);
    }

    /**
     * Cycles through the images by chapter index, e.g. index 7 with 3 images gives 1. Null or
     * empty input gives 0; a negative index gives a negative result, as Java's remainder keeps the
     * sign.
     */
    public int getImageIndexToDisplay(List<Image> images, Integer chapterIndex) {
        return images != null && !images.isEmpty() && chapterIndex != null ? chapterIndex % images.size() : 0;
    }

    /**
     * An image held in several of these lists gets moveFiles called once per list.
     */
    public void moveFiles(File oldFolder, File newFolder) {
        // Intrinsic images
        moveImageListFiles(oldFolder, newFolder, inherentImages);
        moveImageListFiles(oldFolder, newFolder, imagesToDisplay);

        for (Chapter chapter : chapters.values()) {
            if (chapter.getImage() != null) {
                chapter.getImage().moveFiles(oldFolder, newFolder);
            }
        }

        // userData images
        if (userData != null) {
            moveImageListFiles(oldFolder, newFolder, userData.getImages());
        }
    }

    private void moveImageListFiles(File oldFolder, File newFolder, List<Image> list) {
        if (list != null && !list.isEmpty()) {
            for (Image image : list) {
                image.moveFiles(oldFolder, newFolder);
            }
        }
    }

    /**
     * Attempt to extract a numeric value from a track. What we do is, check if there's a period within the file name ('H1.mp3'), and remove
     * the period (as well as the designator) from the file name. After this is done, if the file name is entirely numeric, we return the
     * numeric value, otherwise we return null.
     *
     * @param name the name to search for the index
     * @return the part of the file name from the start until the last period (or the whole name), if it is numeric, otherwise null.
     */
    private static Integer extractNumberFromName(String name) {
        // period > 0 keeps a name that starts with a dot whole. "07.mp3" gives 7, "H1.mp3" gives
        // null as "H1" is not numeric, and "99999999999" passes the digit match but fails to
        // parse, giving null.
        int period = name.lastIndexOf('.');
        if (period > 0) {
            name = name.substring(0, period);
        }
        name = name.trim();
        if (name.matches("\\d+")) {
            try {
                return Integer.valueOf(name);
            } catch (Exception e) {
                // Too large for an int
            }
        }
        return null;
    }

    /**
     * @return a set that contains all the various images that this book has
     */
    public Set<Image> getAllBookImages() {
        // The HashSet drops duplicates by equals and hashCode and keeps no order. getUserData must
        // be non-null.
        Set<Image> result = new HashSet<Image>();
        result.addAll(getInherentImages());
        result.addAll(getUserData().getImages());
        for (Chapter c : getChapters().values()) {
            if (c.getImage() != null) {
                result.add(c.getImage());
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "Book{" +
                "key=" + key +
                ", title='" + title + '\'' +
                ", artist='" + artist + '\'' +
                ", genre='" + genre + '\'' +
                ", year=" + year +
                ", uris=" + uris +
                ", duration=" + duration +
                ", format=" + format +
                ", inherentImages=" + inherentImages +
                ", userData=" + userData +
                ", imagesToDisplay=" + imagesToDisplay +
                ", files=" + files +
                ", chapters=" + chapters +
                '}';
    }

    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Field order here and in readObject must stay identical. userData is transient and not
        // written. key is unboxed, so it must be set before writing.
        out.writeInt(key);
        out.writeUTF(GeneralUtilities.nullSafeString(title));
        out.writeUTF(GeneralUtilities.nullSafeString(artist));
        out.writeUTF(GeneralUtilities.nullSafeString(genre));
        out.writeObject(year);
        out.writeObject(uris);
        out.writeObject(duration);
        out.writeUTF(GeneralUtilities.nullSafeString(format));
        out.writeObject(inherentImages);
        out.writeObject(imagesToDisplay);
        out.writeObject(files);
        out.writeObject(chapters);
    }

    @SuppressWarnings({"unused", "unchecked"})
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        key = in.readInt();
        // readUTF never returns null, so strings come back non-null.
        title = in.readUTF();
        artist = in.readUTF();
        genre = in.readUTF();
        year = (Integer) in.readObject();
        uris = (Set<BookUri>) in.readObject();
        duration = (Duration) in.readObject();
        format = GeneralUtilities.objectToEnum(AudioFormat.class, in.readUTF());
        inherentImages = (List<Image>) in.readObject();
        imagesToDisplay = (List<Image>) in.readObject();
        files = (Set<File>) in.readObject();
        chapters = (SortedMap<Integer, Chapter>) in.readObject();
        // No defaultReadObject call is made and field initializers do not run on deserialization,
        // so userData is always null here until ensureNotNull fills it.
        ensureNotNull();
    }

    /**
     * Matches the half-open range from play offset to play end offset, so a boundary position
     * belongs to the later chapter. Past the end gives null; a null position gives the first
     * chapter, or null when there are none. Play positions must be calculated first.
     */
    public Chapter getChapterAt(Duration bookPosition) {
        if (bookPosition != null) {
            Chapter chapter = null;
            for (Integer key : chapters.keySet()) {
                Chapter curChapter = chapters.get(key);
                if (curChapter.getPlayOffset().isBeforeOrEqual(bookPosition)
                        && curChapter.getPlayEndOffset().isAfter(bookPosition)) {
                    chapter = curChapter;
                    break;
                }
            }
            return chapter;
        } else {
            return chapters.size() > 0 ? chapters.values().iterator().next() : null;
        }
    }

    public boolean isMatchFilter(String filter) {
        // Case-insensitive substring match on title or artist; title and filter must be non-null.
        return title.toLowerCase().contains(filter.toLowerCase()) || (artist != null && artist.toLowerCase().contains(filter.toLowerCase()));
    }

    public List<File> getMissingFiles() {
        List<File> missingFiles = new ArrayList<>();
        for (File f : files) {
            if (!f.exists() || !f.canRead()) {
                MainLogger.warn("File %s missing from book %s. Exists=%s, Can Read=%s", f, this.getTitle(), f.exists(), f.canRead());
                missingFiles.add(f);
            }
        }
        return missingFiles;
    }

    /**
     * Fix null objects in the object. We do this to ensure that getXXX doesn't return null where it's not supposed to. In rare cases, one
     * object (from existing libraries out there in the wild) might contain a null.
     */
    private void ensureNotNull() {
        if (uris == null) {
            uris = new HashSet<>();
        }
        if (userData == null) {
            userData = new UserBookData();
        }
        if (imagesToDisplay == null) {
            imagesToDisplay = new ArrayList<>();
        }
        if (files == null) {
            files = new HashSet<>();
        }
        if (chapters == null) {
            chapters = new TreeMap<>();
        }
    }
}
