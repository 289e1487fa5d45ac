/*
 * Mutable holder for one chapter: its start, an optional duration, its name and, when the chapter
 * has a picture, where that picture's bytes lie. ChapterDataReader fills it with times in
 * milliseconds and, for cover images, the sample's byte offset and length in the file plus the
 * track's format string.
 */
package org.jaudiotagger.audio.generic;

/**
 * Chapter data.
 */
public class ChapterData {
    
    private long start;
    /**
     * Null when no duration is known, as with chapters read from a chpl box. setDuration takes a
     * primitive, so it cannot reset the value to null.
     */
    private Long duration;
    /**
     * Empty for the no-argument constructor; the three-argument constructor stores whatever name
     * it is given, including null.
     */
    private String name = "";
    
    /**
     * Stays false, and the three cover fields stay null, until a caller sets them; nothing here
     * keeps them consistent with each other.
     */
    private boolean hasCover = false;
    private String coverType = null;
    private Integer coverOffset = null;
    private Integer coverLength = null;
    
    public ChapterData() {
    }
    
    public ChapterData(long start, Long duration, String name) {
        this.start = start;
        this.duration = duration;
        this.name = name;
    }
    
    public long getStart() {
        return start;
    }
    
    public void setStart(long start) {
        this.start = start;
    }
    
    public Long getDuration() {
        return duration;
    }
    
    public void setDuration(long duration) {
        this.duration = duration;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public boolean isHasCover() {
        return hasCover;
    }
    
    public void setHasCover(boolean hasCover) {
        this.hasCover = hasCover;
    }
    
    public String getCoverType() {
        return coverType;
    }
    
    public void setCoverType(String coverType) {
        this.coverType = coverType;
    }
    
    public Integer getCoverLength() {
        return coverLength;
    }
    
    public void setCoverLength(Integer coverLength) {
        this.coverLength = coverLength;
    }
    
    public Integer getCoverOffset() {
        return coverOffset;
    }
    
    public void setCoverOffset(Integer coverOffset) {
        this.coverOffset = coverOffset;
    }
    
    @Override
    public String toString() {
        return "ChapterData{" +
                "start=" + start +
                ", duration=" + duration +
                ", name='" + name + '\'' +
                ", hasCover=" + hasCover +
                ", coverType='" + coverType + '\'' +
                ", coverOffset=" + coverOffset +
                ", coverLength=" + coverLength +
                '}';
    }    
}
