package com.solrivan.abp.filesystem;

import com.solrivan.abp.ds.Library;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Implements basic persistence stuff, but not the actual reading/writing of the library.
 * Other file data access objects should extend this class.
 */
public abstract class AbstractFileDal implements FileDal {
    /**
     * Every folder below is derived from baseFolder; changeBaseFolder reassigns them together.
     */
    private File baseFolder;
    /**
     * Folders to/from which we read and write
     */
    private File imageFolder, userDataFolder, backupFolder;
    private boolean allowBackupRestore;


    /**
     * Constructor.
     *
     * @param baseFolder          your folder goes here
     * @param allowBackupRestore  whether, on this device, we allow backup
     */
    public AbstractFileDal(File baseFolder, boolean allowBackupRestore) {
        this.baseFolder = baseFolder;
        this.allowBackupRestore = allowBackupRestore;
        setSubFolders(baseFolder);
    }

    private void setSubFolders(File baseFolder) {
        imageFolder = new File(baseFolder, "images");
        userDataFolder = new File(baseFolder, "userdata");
        backupFolder = new File(baseFolder, "backup");
        // mkdirs here also creates a missing base folder, which the single-level mkdir calls below
        // rely on, so this call must stay first.
        imageFolder.mkdirs();
        userDataFolder.mkdir();
        if (allowBackupRestore) {
            backupFolder.mkdir();
        }
    }

    /**
     * Saves the image, and returns the file to which is was saved <code>null</code> if we cannot save it.
     *
     * @param data      byte array
     * @param md5       checksum as String
     * @param extension file extension
     * @return the file to which we saved the image, or null if we cannot save it
     */
    @Override
    public File saveImage(byte[] data, String md5, String extension) {
        // Example: 2048 bytes, md5 "abc" and extension "jpg" give the name 2048_abc.jpg.
        File f = new File(imageFolder, generateFileName(md5, data.length, extension));
        // An existing file with the same name and length counts as already saved and is not
        // rewritten. A write error returns null.
        if (!(f.exists() && f.length() == data.length)) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                fos.write(data);
                fos.close();
            } catch (IOException e) {
                MainLogger.throwable(e, "Error saving image file %s: %s", f, e);
                f = null;
            } finally {
                GeneralUtilities.close(fos);
            }
        }
        return f;
    }

    /**
     * The File that holds the complete library. Present on the file system of this FileDal
     * @return the library file
     */
    protected abstract File buildLibraryFile();

    @Override
    public boolean isApplicationPrivateFile(File file) {
        // A plain prefix test on absolute path strings; the paths are not canonicalised.
        return file.getAbsolutePath().startsWith(baseFolder.getAbsolutePath());
    }

    /**
     * Produces a filename for an image. The size of the image together with its checksum should reduce naming conflicts.
     *
     * @param md5       image's checksum as string
     * @param length    image's length in bytes
     * @param extension the extension
     * @return the filename
     */
    private String generateFileName(String md5, long length, String extension) {
        return String.format("%d_%s.%s", length, md5, extension);
    }

    @Override
    public File getBaseFolder() {
        return baseFolder;
    }

    protected File getImageFolder() {
        return imageFolder;
    }

    protected File getUserDataFolder() {
        return userDataFolder;
    }

    protected File getBackupFolder() {
        // Gives null when backup is not allowed, even though the field is set.
        return allowBackupRestore ? backupFolder : null;
    }

    @Override
    public boolean isAllowBackupRestore() {
        return allowBackupRestore;
    }

    @Override
    public boolean changeBaseFolder(File newBaseFolder, boolean allowBackupRestore) {
        boolean success = true;
        try {
            MainLogger.info("Moving data from %s to %s", baseFolder, newBaseFolder);
            newBaseFolder.mkdirs();
            // The new DAL only creates the target subfolders and resolves the target library file.
            // This object then takes over its folders.
            AbstractFileDal newDal = new SerializationFileDal(newBaseFolder, allowBackupRestore);
            File oldLibFile = buildLibraryFile();
            //First, copy the library file
            GeneralUtilities.copyFile(oldLibFile, newDal.buildLibraryFile());
            // Old files are deleted only if both folder copies report success. Otherwise this
            // object stays on the old folder and still returns true, because success turns false
            // only on an exception. The backup folder is neither copied nor removed.
            boolean allCopied = GeneralUtilities.copyFolder(userDataFolder, newDal.userDataFolder);
            allCopied &= GeneralUtilities.copyFolder(imageFolder, newDal.imageFolder);
            if (allCopied) {
                boolean deleted = oldLibFile.delete();
                MainLogger.info("Deleting old library file %s result is %s", oldLibFile, deleted);
                GeneralUtilities.removeFolder(userDataFolder);
                GeneralUtilities.removeFolder(imageFolder);
                baseFolder = newBaseFolder;
                //So in fact we're keeping the same DAL, only with a different base folder
                imageFolder = newDal.imageFolder;
                userDataFolder = newDal.userDataFolder;
                this.allowBackupRestore = newDal.allowBackupRestore;
                backupFolder = newDal.backupFolder;
            }
        } catch (Exception e) {
            MainLogger.throwable(e, "Failed changing base folder to %s: %s", newBaseFolder, e);
            success = false;
        }
        return success;
    }

    /**
     * Gets all the backup files stored in the backup folder
     *
     * @return a list of backup files (if any)
     */
    @Override
    public List<File> getBackupFiles() {
        List<File> files = new ArrayList<File>();
        if (isAllowBackupRestore() && getBackupFolder() != null) {
            File[] candidates = getBackupFolder().listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Accepts only names ending in .zip, in any letter case.
                    return name.toLowerCase().endsWith(".zip");
                }
            });
            files.addAll(Arrays.asList(candidates));
        } else {
            MainLogger.debug("Backup not allowed, not getting backup files");
        }
        return files;
    }

    /**
     * Executes backup
     *
     * @param backupName name with which to execute the backup
     * @return an ActionResult instance with message/file indicating failure or success (as appropriate)
     */
    @Override
    public ActionResult backup(String backupName) {
        ActionResult result = null;
        File zip = null;
        ZipOutputStream zos = null;
        try {
            MainLogger.debug("Backing up library, name is %s", backupName);
            zip = new File(getBackupFolder(), backupName + ".zip");
            int index = 1;
            // Existing backups are never overwritten: when name.zip exists, name_1.zip is tried,
            // then name_2.zip.
            while (zip.exists()) {
                zip = new File(getBackupFolder(), String.format("%s_%d.zip", backupName, index++));
            }
            MainLogger.debug("Backup file will be %s", zip);
            zos = new ZipOutputStream(new FileOutputStream(zip));
            MainLogger.debug("Adding library to backup file");
            // The library file goes in first, then only the files directly inside userdata and
            // images.
            addFileToZip(zos, buildLibraryFile());
            MainLogger.debug("Adding user-data to backup file");
            for (File file : userDataFolder.listFiles()) {
                addFileToZip(zos, file);
            }
            MainLogger.debug("Adding covers to backup file");
            for (File file : imageFolder.listFiles()) {
                addFileToZip(zos, file);
            }
            MainLogger.debug("Closing backup file");
            zos.close();
            MainLogger.debug("Backup file %s closed", zip);
            result = new ActionResult(true, "", zip);
        } catch (Exception e) {
            MainLogger.throwable(e, "Error backing up library: %s", e);
            // The partial zip is no backup, so it is not left among the backups.
            GeneralUtilities.close(zos);
            if (zos != null) {
                zip.delete();
            }
            result = new ActionResult(false, "Error:" + e, null);
        }
        return result;
    }

    private void addFileToZip(ZipOutputStream zos, File file) throws IOException {
        MainLogger.debug("Adding file %s (size %d) to zip", file.getAbsolutePath(), file.length());
        String longName = file.getAbsolutePath();
        // The entry name is the path relative to the base folder, keeping its leading separator.
        // Base /a/b and file /a/b/images/x.jpg give /images/x.jpg. The file must lie under the
        // base folder for this cut to hold.
        int cutOff = getBaseFolder().getAbsolutePath().length();
        String name = longName.substring(cutOff);
        ZipEntry entry = new ZipEntry(name);
        // The modification time is stored so restore can set it back.
        entry.setTime(file.lastModified());
        zos.putNextEntry(entry);
        FileInputStream fis = new FileInputStream(file);
        try {
            GeneralUtilities.pipe(fis, zos);
        } finally {
            GeneralUtilities.close(fis);
        }
        zos.closeEntry();
    }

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
    @Override
    public ActionResult restore(File zip) {
        MainLogger.debug("Restoring library from file %s", zip);
        ActionResult result;
        if (zip == null || !zip.exists()) {
            result = new ActionResult(false, "Cannot find file " + zip, null);
        } else {
            // The safety backup lands in the backup folder, which the deletions below never touch,
            // so a failed restore can still point to it.
            String name = "temp_backup_" + String.valueOf(System.currentTimeMillis());
            ActionResult resultBackup = backup(name);
            if (!resultBackup.isSuccessful()) {
                result = new ActionResult(false, "Cannot perform safety backup (" + resultBackup.getMessage() + ")", null);
            } else {
                File backupFile = resultBackup.getFile();
                //Now we start deleting
                boolean delete = buildLibraryFile().delete();
                MainLogger.debug("Restore: deleting library file, value is %s", delete);
                for (File f : userDataFolder.listFiles()) {
                    delete &= f.delete();
                    MainLogger.debug("Restore: deleting user data file %s, value is %s", f, delete);
                }
                for (File f : imageFolder.listFiles()) {
                    delete &= f.delete();
                    MainLogger.debug("Restore: deleting image file %s, value is %s", f, delete);
                }
                if (!delete) {
                    MainLogger.warn("Restore: Deletion of current library failed, saving library and quitting");
                    result = undoRestore(backupFile, "Cannot delete current library files");
                } else {
                    ZipInputStream zis = null;
                    try {
                        zis = new ZipInputStream(new FileInputStream(zip));
                        ZipEntry entry;
                        while (true) {
                            entry = zis.getNextEntry();
                            if (entry == null) {
                                MainLogger.debug("Restore: no more entries...");
                                break;
                            }
                            MainLogger.debug("Restore: get entry %s", entry.getName());
                            // Entry names start with a separator, and File(parent, child) resolves
                            // them under baseFolder. The check below adds a separator, so a
                            // sibling folder whose name merely starts with the base name is also
                            // rejected.
                            File output = new File(baseFolder, entry.getName());
                            // reject entries that would be written outside the base folder
                            if (!output.getCanonicalPath().startsWith(baseFolder.getCanonicalPath() + File.separator)) {
                                throw new IOException("Invalid zip entry " + entry.getName());
                            }
                            output.getParentFile().mkdirs();
                            MainLogger.debug("Restore: saving entry %s to %s", entry.getName(), output);
                            FileOutputStream fos = new FileOutputStream(output);
                            try {
                                GeneralUtilities.pipe(zis, fos);
                                zis.closeEntry();
                                fos.close();
                            } finally {
                                GeneralUtilities.close(fos);
                            }
                            // Restores the time stored by addFileToZip.
                            output.setLastModified(entry.getTime());
                            MainLogger.debug("Restore: unzip %s complete, length is %d, last modified is %d", output, output.length(), output.lastModified());
                        }
                        // The restored library is read and installed before the safety backup is
                        // deleted. On any failure the safety backup is kept. A zip with no library
                        // file is no backup: readLibrary would give an empty library for it.
                        if (!buildLibraryFile().exists()) {
                            throw new IOException("No library file in " + zip.getName());
                        }
                        Library library = readLibrary();
                        Repository.setLibrary(library);
                        backupFile.delete();
                        result = new ActionResult(true, null, null);
                    } catch (Exception e) {
                        MainLogger.throwable(e, "Restore: error while unzipping: %s", e);
                        result = undoRestore(backupFile, "Unzip error: " + e.toString());
                    } finally {
                        GeneralUtilities.close(zis);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Helper method: the restore process deleted (some of) the library files but could not complete.
     * Therefore, we re-save the library to at least bring back the original **in-memory** image.
     *
     * @param backupFile the file holding our backup
     * @param reason     reason we have to undo restore
     * @return indication of success/failure
     */
    private ActionResult undoRestore(File backupFile, String reason) {
        // Always returns an unsuccessful result. It carries the safety backup file so the caller
        // can still reach it.
        ActionResult result;
        try {
            MainLogger.debug("Undoing restore: saving library");
            Library library = Repository.getLibrary();
            saveEntireLibrary(library);
            MainLogger.debug("Undoing restore: saving library complete");
            result = new ActionResult(false, String.format("Restore failed (%s) - reverted to current library", reason), backupFile);
        } catch (Exception e) {
            MainLogger.throwable(e, "Error re-saving library in restore: %s", e);
            result = new ActionResult(false, String.format("Restore failed (%s) - could not restore current library, it is backed up in %s", reason, backupFile), backupFile);
        }
        return result;
    }


}
