/*
 * Holds one chapter of a book: its track numbers, name, the file it comes from, an inherent offset
 * and duration, an optional image and lyrics, and a separate set of play values (index, offset,
 * duration, file offset) that only setters fill. Display text comes from getChapterNameToDisplay,
 * which prefers the transient shorthand name that Library.setChapterShorthandNames computes.
 * Serialization is hand-written: writeObject and readObject move the same fields in the same
 * order. readObject checks the static version that Library.readObject recorded to decide whether
 * lyrics follow in the stream.
 */
package com.solrivan.abp.ds;

import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.Repository;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Chapter implements Serializable {
    static final long serialVersionUID = 12345678900004L;
    private Integer inherentTrackNumber;
    private Integer totalTracks;
    private String name;
    /**
     * Transient and not written by writeObject, so it is null after deserialization until
     * shorthand names are computed again.
     */
    private transient String shorthandName;
    private SolrivanFile file;
    private Duration inherentOffset = null;
    private Duration inherentDuration = null;

    /**
     * The four play fields are not set by the constructor and stay null until their setters run;
     * getPlayEndOffset needs playOffset and playDuration set.
     */
    private Integer playIndex;
    private Duration playOffset;
    private Duration playDuration;
    private Duration fileOffset;

    private Image image = null;
    private String lyrics = null;

    /**
     * Rejects a null inherentOffset or inherentDuration with IllegalArgumentException; every other
     * argument, including image and lyrics, may be null.
     */
    public Chapter(Integer trackNum, Integer totalTracks, String name, SolrivanFile file, Duration inherentOffset, Duration inherentDuration,
                   Image image, String lyrics) {
        this.inherentTrackNumber = trackNum;
        this.totalTracks = totalTracks;
        this.name = name;
        this.file = file;
        this.lyrics = lyrics;

        if (inherentOffset == null)
            throw new IllegalArgumentException("Cannot set null inherent offset");
        this.inherentOffset = inherentOffset;

        if (inherentDuration == null)
            throw new IllegalArgumentException("Cannot set null inherent duration");
        this.inherentDuration = inherentDuration;
        this.image = image;
    }

    public Integer getInherentTrackNumber() {
        return inherentTrackNumber;
    }

    public void setInherentTrackNumber(Integer inherentTrackNumber) {
        this.inherentTrackNumber = inherentTrackNumber;
    }

    public Integer getTotalTracks() {
        return totalTracks;
    }

    public void setTotalTracks(Integer totalTracks) {
        this.totalTracks = totalTracks;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SolrivanFile getFile() {
        return file;
    }

    public void setFile(SolrivanFile file) {
        this.file = file;
    }

    public Duration getInherentOffset() {
        return inherentOffset;
    }

    public void setInherentOffset(Duration inherentOffset) {
        this.inherentOffset = inherentOffset;
    }

    public Duration getInherentDuration() {
        return inherentDuration;
    }

    public void setInherentDuration(Duration inherentDuration) {
        this.inherentDuration = inherentDuration;
    }

    public Duration getPlayOffset() {
        return playOffset;
    }

    public void setPlayOffset(Duration playOffset) {
        this.playOffset = playOffset;
    }

    public Duration getPlayDuration() {
        return playDuration;
    }

    public void setPlayDuration(Duration playDuration) {
        this.playDuration = playDuration;
    }

    public Duration getFileOffset() {
        return fileOffset;
    }

    public void setFileOffset(Duration fileOffset) {
        this.fileOffset = fileOffset;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public Integer getPlayIndex() {
        return playIndex;
    }

    public void setPlayIndex(Integer playIndex) {
        this.playIndex = playIndex;
    }

    public String getShorthandName() {
        return shorthandName;
    }

    public void setShorthandName(String shorthandName) {
        this.shorthandName = shorthandName;
    }

    /**
     * Returns the shorthand name only when allowShorthand is true and a shorthand has been set;
     * otherwise returns the full name. With name "Part 3 - Intro" and shorthand "3 - Intro", true
     * gives the shorthand and false gives the full name; with a null shorthand both give the full
     * name.
     */
    public String getChapterNameToDisplay(boolean allowShorthand) {
        String result = null;

        if (allowShorthand) {
            result = shorthandName;
        }

        if (result == null) {
            result = name;
        }

        return result;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    @Override
    public String toString() {
        return "Chapter{" +
                "inherentTrackNumber=" + inherentTrackNumber +
                ", totalTracks=" + totalTracks +
                ", name='" + name + '\'' +
                ", shorthandName='" + shorthandName + '\'' +
                ", file=" + file +
                ", inherentOffset=" + inherentOffset +
                ", inherentDuration=" + inherentDuration +
                ", playIndex=" + playIndex +
                ", playOffset=" + playOffset +
                ", playDuration=" + playDuration +
                ", fileOffset=" + fileOffset +
                ", lyrics=" + lyrics +
                ", image=" + image +
                '}';
    }

    /**
     * Copies playOffset before adding because Duration.add changes the instance it is called on,
     * so the chapter's own offset stays as it was. A playOffset of 60000 ms plus a playDuration of
     * 30000 ms gives 90000 ms.
     */
    public Duration getPlayEndOffset() {
        Duration end = new Duration(playOffset);
        end.add(playDuration);
        return end;
    }

    /**
     * The field order here must match readObject exactly. A new field goes at the end and must be
     * read back only when the recorded library version is new enough. name goes through writeUTF,
     * which does not accept null, so name must be set before serializing.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(inherentTrackNumber);
        out.writeObject(totalTracks);
        out.writeUTF(name);
        out.writeObject(file);
        out.writeObject(inherentOffset);
        out.writeObject(inherentDuration);
        out.writeObject(playIndex);
        out.writeObject(playOffset);
        out.writeObject(playDuration);
        out.writeObject(fileOffset);
        out.writeObject(image);
        // Lyrics is the last item, so streams older than LIBRARY_VERSION_152, whose chapter data
        // ends after the image, still line up with readObject.
        out.writeUTF(GeneralUtilities.nullSafeString(lyrics));
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        inherentTrackNumber = (Integer) in.readObject();
        totalTracks = (Integer) in.readObject();
        name = in.readUTF();
        file = (SolrivanFile) in.readObject();
        inherentOffset = (Duration) in.readObject();
        inherentDuration = (Duration) in.readObject();
        playIndex = (Integer) in.readObject();
        playOffset = (Duration) in.readObject();
        playDuration = (Duration) in.readObject();
        fileOffset = (Duration) in.readObject();
        image = (Image) in.readObject();

        // Library.readObject stores the stream's version before it reads the books, so the version
        // is already known here. For older streams, lyrics keeps its default null.
        if (Library.getReadLibraryVersion() >= Repository.LIBRARY_VERSION_152) {
            lyrics = in.readUTF();
        }
    }
}
