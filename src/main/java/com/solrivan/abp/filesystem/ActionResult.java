package com.solrivan.abp.filesystem;

import java.io.File;

/**
 * Indicates result and message from backup or restore
 */
public class ActionResult {
    private boolean successful;
    private String message;
    private File file;

    /**
     * Constructor
     *
     * @param successful <code>true</code> if the action succeeded
     * @param message    the error mesage, if any. Or null
     * @param file       file, if any (backup file)
     */
    public ActionResult(boolean successful, String message, File file) {
        // Backup success carries the zip written and an empty message. Restore success carries
        // neither. Failed restores carry the safety backup.
        this.successful = successful;
        this.message = message;
        this.file = file;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getMessage() {
        return message;
    }

    public File getFile() {
        return file;
    }
}
