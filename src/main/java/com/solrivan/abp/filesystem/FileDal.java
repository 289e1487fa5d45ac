package com.solrivan.abp.filesystem;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Library;

import java.io.File;
import java.util.List;

/**
 * Reads a library from the file-system. Also provides access to some folders.
 */
public interface FileDal {

    /**
     * Checks if the passed-in file is somewhere in the application-private directory
     *
     * @param file the file to check
     * @return <code>true</code> if the file is somewhere in the application-private directory; <code>false</code> otherwise
     */
    boolean isApplicationPrivateFile(File file);

    /**
     * Reads the library.
     * @return the library
     * @throws PersistenceException in case of error (this includes the library not existing)
     */
    Library readLibrary() throws PersistenceException;

    void removeAllUserData() throws PersistenceException;

    void saveUserData(Book book) throws PersistenceException;

    /**
     * AbstractFileDal.restore calls this to rewrite the in-memory library when a restore fails
     * partway.
     */
    void saveEntireLibrary(Library library) throws PersistenceException;

    /**
     * isApplicationPrivateFile tests against this folder, and backup entry names are relative to
     * it.
     */
    File getBaseFolder();

    /**
     * Returns the file holding the image, or null when it cannot be written. An existing file with
     * the same name and length is reused.
     */
    File saveImage(byte[] buffer, String md5, String extension);

    /**
     * Copies the trial version files from assets to "home place".
     */
    void copyTrialVersionFiles();

    /**
     * Try to move the entire location indicated by our base file to the specified location.
     *
     * @param newBaseFolder       the new "place to happiness"
     * @param isAllowBackupRestore if <code>true</code>, create the backup folder. Otherwise, don't
     * @return <code>true</code> if we succeed; <code>false</code> otherwise
     */
    boolean changeBaseFolder(File newBaseFolder, boolean isAllowBackupRestore);

    /**
     * Gets all the backup files stored in the backup folder
     *
     * @return a list of backup files (if any)
     */
    List<File> getBackupFiles();


    /**
     * Executes backup.
     *
     * @param backupName name with which to execute the backup
     * @return an ActionResult instance with message/file indicating failure or success (as appropriate)
     */
    ActionResult backup(String backupName);

    /**
     * Executes restoration of a backup file after taking a safety backup of the current library.
     * This method will execute in the following steps:
     * <ol>
     * <li>Execute backup (we'll be back if there's a problem)</li>
     * <li>Delete files</li>
     * <li>Unzip the backup and read the library</li>
     * </ol>
     *
     * @param zip the backup-ed zip file
     * @return an ActionResult instance with message indicating failure or success (as appropriate)
     */
    ActionResult restore(File zip);

    /**
     * Gets if backup and restore is allowed.
     * @return true if such ops are allowed
     */
    boolean isAllowBackupRestore();


}
