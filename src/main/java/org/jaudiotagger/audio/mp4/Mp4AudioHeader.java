package org.jaudiotagger.audio.mp4;

import java.util.SortedMap;
import java.util.TreeMap;

import org.jaudiotagger.audio.generic.ChapterData;
import org.jaudiotagger.audio.generic.GenericAudioHeader;
import org.jaudiotagger.audio.mp4.atom.Mp4EsdsBox;

/**
 * Audio header of an MP4 file: what the library's Mp4InfoReader reads, plus the chapters that
 * ChapterDataReader finds, keyed by their start in milliseconds.
 */
public class Mp4AudioHeader extends GenericAudioHeader {

    private final SortedMap<Long, ChapterData> chapterMap = new TreeMap<>();

    public void setKind(Mp4EsdsBox.Kind kind) {
        setExtra("KIND", kind);
    }

    public void setProfile(Mp4EsdsBox.AudioProfile profile) {
        setExtra("PROFILE", profile);
    }

    public void setBrand(String brand) {
        setExtra("BRAND", brand);
    }

    /**
     * Adds a chapter under its start; a later chapter with the same start replaces the earlier.
     */
    public void addChapter(ChapterData chapter) {
        chapterMap.put(chapter.getStart(), chapter);
    }

    /**
     * @return the chapters by start in milliseconds, empty when the file has none
     */
    public SortedMap<Long, ChapterData> getChapterMap() {
        return chapterMap;
    }
}
