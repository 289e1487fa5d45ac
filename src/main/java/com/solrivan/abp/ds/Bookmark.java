/*
 * Records a saved position in a book together with a creation time and a free-text note. Bookmarks
 * sort by position alone through compareTo. Serialization writes the date, the position and the
 * text in that order, and reading skips the text for streams older than
 * Repository.LIBRARY_VERSION_16.
 */
package com.solrivan.abp.ds;

import com.solrivan.abp.utils.Repository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * This object represents a single bookmark.
 */
public class Bookmark implements Serializable, Comparable<Bookmark> {
    private static final long serialVersionUID = -5266606000684111430L;

    private Date date = null;
    private Duration position = null;
    private String text = "";

    public Bookmark(Duration position, String text) {
        // The creation date is always the moment of construction; setDate can replace it
        // afterwards.
        this.date = new Date();
        this.position = position;
        this.text = text;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Duration getPosition() {
        return position;
    }

    public void setPosition(Duration position) {
        this.position = position;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @SuppressWarnings("unused")
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(date);
        out.writeObject(position);
        out.writeUTF(text);
    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        date = (Date) in.readObject();
        position = (Duration) in.readObject();
        // Text defaults to empty for older streams, so getText does not return null after reading.
        text = "";
        // Older library versions did not store the bookmark text
        if (Library.getReadLibraryVersion() >= Repository.LIBRARY_VERSION_16) {
            // Whether this read happens depends on Library.getReadLibraryVersion(), a value kept
            // outside the stream, so it has to describe the stream being read or the rest of the
            // stream is misread.
            text = in.readUTF();
        }
    }

    @Override
    public int compareTo(Bookmark bookmark) {
        // Two bookmarks at the same position compare as equal even when their dates or texts
        // differ; this bookmark's position must not be null.
        return this.position.compareTo(bookmark.position);
    }

    @Override
    public String toString() {
        return "Bookmark{" +
                "date=" + date +
                ", position=" + position +
                ", text=" + text +
                '}';
    }
}
