/*
 * Each constant is one use of the file chooser. It reads its starting folder and accepted
 * extensions from the shared configuration and can write a new starting folder back. Two
 * constructor flags decide whether folders may be picked and whether files show image thumbnails.
 */
package com.solrivan.abp.filesystem;

import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.util.Set;

/**
 * Enumeration of possible uses for the file chooser activity.
 */
public enum FileListType {

    /**
     * Folders may be chosen and no thumbnails are shown; root and extensions come from the library
     * folder and book extension settings.
     */
    AUDIO(true, false) {

        @Override
        public File getRootFolder() {
            return conf().getLibraryMainFolder();
        }

        @Override
        public Set<String> getExtensions() {
            return conf().getBookFileExtensions();
        }

        @Override
        public void setRootFolder(File f) {
            conf().setLibraryMainFolder(f);
        }
    },

    /**
     * Only files may be chosen, and each is shown as an image thumbnail.
     */
    COVERS(false, true) {

        @Override
        public File getRootFolder() {
            return conf().getCoversMainFolder();
        }

        @Override
        public Set<String> getExtensions() {
            return conf().getCoverExtensions();
        }

        @Override
        public void setRootFolder(File f) {
            conf().setCoversMainFolder(f);
        }
    };

    /**
     * The configuration is fetched on every call, so a root changed through setRootFolder is seen
     * at once.
     */
    private static Configuration conf() {
        return Repository.getConfiguration();
    }

    private final boolean allowAddingFolders;
    private final boolean showFileThumbnails;

    /**
     * Argument order is allowAddingFolders, then showFileThumbnails, so COVERS(false, true) shows
     * thumbnails but forbids picking folders.
     */
    FileListType(boolean allowAddingFolders, boolean showFileThumbnails) {
        this.allowAddingFolders = allowAddingFolders;
        this.showFileThumbnails = showFileThumbnails;
    }

    public boolean isAllowAddingFolders() {
        return allowAddingFolders;
    }

    public boolean isShowFileThumbnails() {
        return showFileThumbnails;
    }

    public abstract File getRootFolder();

    public abstract Set<String> getExtensions();

    /**
     * Only changes the in-memory configuration; FileListActivity persists it afterwards.
     */
    public abstract void setRootFolder(File f);
}
