/*
 * Holds one book's user state (creation, modification and play dates, position, volume, speed,
 * cover images, bookmarks and recent seek steps) and writes it with a custom serialized form.
 * writeObject and readObject must handle the same fields in the same order. readObject reads
 * bookmarks and speed only when Library.getReadLibraryVersion() reports a high enough version, so
 * that version must be set before a stream is read. lastSteps is never written, so it comes back
 * empty, and ensureNotNull fills any list or date left null. mergeData folds another instance's
 * dates and images into this one.
 */
package com.solrivan.abp.ds;

import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * User-specific data: dates, position, images, bookmarks, etc.
 */
public class UserBookData implements Serializable {
    /**
     * Must stay unchanged, or data stored under this value can no longer be deserialized.
     */
    static final long serialVersionUID = 12345678900008L;

	private Date created = null;
    private Date lastModified = null;
    private Date lastPlayed = null;
    /** Last position of the book overall. */
    private Duration lastPosition = null;
    private Integer volume = null;
    private List<Image> images = new ArrayList<Image>();
    /**
     * Neither default nor custom serialization stores this, so recent steps last only for the
     * current session.
     */
    private transient List<Duration> lastSteps = new ArrayList<Duration>();
    private List<Bookmark> bookmarks = new ArrayList<Bookmark>();
    private Double speed = null;

    /**
     * Constructor
     * @param created date/time on which this entity was created
     */
    public UserBookData(Date created) {
        this.created = created;
        // A separate Date copy, so changing one date object later does not change the other.
        lastModified = new Date(created.getTime());
    }

    /**
     * Default constructor: as of now.
     */
    public UserBookData() {
        this(new Date());
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getLastPlayed() {
        return lastPlayed;
    }

    public void setLastPlayed(Date lastPlayed) {
        this.lastPlayed = lastPlayed;
    }

    public Duration getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(Duration lastPosition) {
        this.lastPosition = lastPosition;
    }

    public Integer getVolume() {
        return volume;
    }

    public void setVolume(Integer volume) {
        this.volume = volume;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    public List<Duration> getLastSteps() {
        return lastSteps;
    }

    public void setLastSteps(List<Duration> lastSteps) {
        this.lastSteps = lastSteps;
    }

    /**
     * Gets the last step, if any, and REMOVES IT FROM THE STEP LIST.
     * @return the last step taken, if any
     */
    public Duration getLastStep() {
        // Works as a stack: it returns the most recently added step, or null when there is none.
        return lastSteps.isEmpty() ? null : lastSteps.remove(lastSteps.size() - 1);
    }

    public void addLastStep(Duration step) {
        // The list holds at most six steps. At six, the next add first drops index 0, so the size
        // goes to five and then back to six.
        if (lastSteps.size() > 5) {
            lastSteps.remove(0);   // drop the oldest step
        }
        lastSteps.add(step);
    }

    public void mergeData(UserBookData data) {
        // Only created, lastModified, lastPlayed and images are merged. Position, volume, speed,
        // bookmarks and steps stay as they are in this instance.
        if (data.created.after(created)) created = data.created;   //Keeping the later creation date
        lastModified = new Date();
        // Takes the other date when this one is null, even if the other is null too, or when the
        // other is later.
        if (lastPlayed == null || (data.lastPlayed != null && data.lastPlayed.after(lastPlayed))) lastPlayed = data.lastPlayed;
        // Duplicates are dropped using Image equality. This instance's images come first, then new
        // ones from data in their order.
        Set<Image> setImages = new LinkedHashSet<Image>();   //maintain order
        setImages.addAll(images);
        setImages.addAll(data.images);
        images = new ArrayList<Image>(setImages);
    }

    @Override
    public String toString() {
        return "UserBookData{" +
                "created=" + created +
                ", lastModified=" + lastModified +
                ", lastPlayed=" + lastPlayed +
                ", lastPosition=" + lastPosition +
                ", volume=" + volume +
                ", images=" + images +
                ", lastSteps=" + lastSteps +
                ", bookmarks=" + bookmarks +
                ", speed=" + speed +
                '}';
    }

    /**
     * @return a comma-separated summary of the data, for logging
     */
    public String toLogString() {
        return "created=" + created + ", lastModified=" + lastModified +
                ", lastPlayed=" + lastPlayed + ", lastPosition=" + lastPosition + ", volume=" + volume +
                ", speed=" + speed + ", bookmarks=" + bookmarks;
    }

    /**
     * The order here must match readObject exactly. lastSteps is left out on purpose.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(created);
        out.writeObject(lastModified);
        out.writeObject(lastPlayed);
        out.writeObject(lastPosition);
        out.writeObject(volume);
        out.writeObject(images);
        out.writeObject(bookmarks);
        out.writeObject(speed);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        created = (Date) in.readObject();
        lastModified = (Date) in.readObject();
        lastPlayed = (Date) in.readObject();
        lastPosition = (Duration) in.readObject();
        MainLogger.debug("Read book's last position: %s", lastPosition);
        volume = (Integer) in.readObject();
        //noinspection unchecked
        images = (List<Image>) in.readObject();
        // Streams from before version 12 have no bookmarks entry, so bookmarks stays null here
        // until ensureNotNull runs.
        if (Library.getReadLibraryVersion() >= Repository.LIBRARY_VERSION_12) {
            //noinspection unchecked
            bookmarks = (List<Bookmark>) in.readObject();
            MainLogger.debug("Library version is %d, bookmarks are: %s", Library.getReadLibraryVersion(), bookmarks);
        } else {
            MainLogger.debug("Library version is %d, not reading bookmarks", Library.getReadLibraryVersion());
        }
        // Speed exists only from version 14 on. For older streams it stays null, which getSpeed
        // callers receive.
        if (Library.getReadLibraryVersion() >= Repository.LIBRARY_VERSION_14) {
            speed = (Double) in.readObject();
        }

        // Deserialization does not run this class's field initializers, so lastSteps and any
        // unread list would be null without this call.
        ensureNotNull();
    }

    private void ensureNotNull() {
        if (bookmarks == null) {
            bookmarks = new ArrayList<Bookmark>();
        }
        if (images == null) {
            images = new ArrayList<Image>();
        }
        if (lastSteps == null) {
            lastSteps = new ArrayList<Duration>();
        }
        if (created == null) {
            created = new Date();
        }
        if (lastModified == null) {
            lastModified = new Date();
        }
    }

    public boolean removeBookmark(Bookmark bookmark) {
        // Removes the first equal bookmark and returns false when none matches.
        return bookmarks.remove(bookmark);
    }

    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public void addBookmark(Duration position, String text) {
        Bookmark bookmark = new Bookmark(position, text);
        // New bookmarks go to the front, so the list runs from newest to oldest.
        bookmarks.add(0, bookmark);
        MainLogger.debug("Added bookmark. Bookmarks are: %s", bookmarks);
    }

    public Double getSpeed() {
        return speed;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }
}
