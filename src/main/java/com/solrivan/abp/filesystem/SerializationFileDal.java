/*
 * Stores the library as one serialized "library.dat" in the base folder, and each book's user data
 * as a separate "<key>.dat" in the user-data folder. Reading loads the library, then attaches user
 * data to each book by key, using empty data when none exists. It deletes user-data files whose
 * integer key matches no book and sets chapter shorthand names. readLibrary re-saves and re-reads
 * when the stored version is older than the current one. Library writes go through a backup
 * restored on failure. When no library file exists, copyTrialVersionFiles seeds the library,
 * images and user data from the trial package's paths.
 */
package com.solrivan.abp.filesystem;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.ds.Library;
import com.solrivan.abp.ds.UserBookData;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * File-based implementation of a persistence layer, writes library to a file for both library persistence and user data management.
 *
 * Relies on Java serialization of libraries, books and all relevant fields, but supports "forward migration"
 * of older library versions.
 *
 * User data operations are fast and efficient; writing user data for individual books on update.
 *
 * Library writes require a full serialization operation, with the added benefit of full backup versions in case of crashes or errors.
 */
public class SerializationFileDal extends AbstractFileDal {

    public SerializationFileDal(File baseFolder, boolean isAllowBackupRestore) {
        super(baseFolder, isAllowBackupRestore);
    }

    @Override
    public Library readLibrary() throws PersistenceException {
        Library library = readLibraryAndUserData();
        // A version read older than Repository.LIBRARY_VERSION triggers a full re-save in the
        // current format, then a second read of what was written.
        if (Library.getReadLibraryVersion() < Repository.LIBRARY_VERSION) {
            try {
                MainLogger.info(
                        "Library version is %d, re-saving entire library as version %s",
                        Library.getReadLibraryVersion(), Repository.LIBRARY_VERSION);
                saveEntireLibrary(library);
                MainLogger.info("Re-reading re-saved library");
                library = readLibraryAndUserData();
            } catch (Exception e) {
                MainLogger.throwable(e, "Error re-saving library to newest version: %s", e);
            }
        }
        return library;
    }

    private Library readLibraryAndUserData() throws PersistenceException {
        Library library;
        File libFile = buildLibraryFile();
        // With no library file an empty Library is returned and the user-data folder is not
        // touched.
        if (!libFile.exists()) {
            MainLogger.warn("Library file %s does not exist. No library loaded", libFile);
            library = new Library();
        } else {
            MainLogger.debug("Reading serialized library file");
            library = (Library) GeneralUtilities.deserializeFile(libFile, false);
            MainLogger.info("Finished reading library data");
            // The folder is created so later saves have a place to write; if listing still fails,
            // an empty array stands in.
            getUserDataFolder().mkdirs();
            MainLogger.debug("Reading serialized user data items from directory %s, exists is %s",
                             getUserDataFolder(), getUserDataFolder().exists());
            File[] files = getUserDataFolder().listFiles();
            if (files == null) {
                files = new File[0];
            }
            HashMap<Integer, UserBookData> userDataMap = deserializeUserData(files);
            MainLogger.info("Finished reading user data");
            // Every book gets user data, never null, so callers can use it without checks.
            for (Book book : library.getBooksAsList()) {
                UserBookData userBookData = userDataMap.get(book.getKey());
                if (userBookData != null) {
                    book.setUserData(userBookData);
                } else {
                    book.setUserData(new UserBookData());
                }
            }
            // Cleanup: a file such as "42.dat" is deleted when no book has key 42; names that
            // don't parse as an integer throw inside the loop and are left in place.
            for (File f : files) {
                try {
                    int key = Integer.valueOf(GeneralUtilities.getFileNameWithoutExtension(f));
                    if (library.getBookByKey(key) == null) {
                        boolean delete = f.delete();
                        MainLogger.warn("Deleting redundant user book data file %s - result is %s",
                                f.getName(), delete);
                    }
                } catch (Exception e) {
                    // Not an integer?
                }
            }
            MainLogger.debug("Setting chapter shorthand names");
            library.setChapterShorthandNames();
        }
        return library;
    }

    /**
     * Maps book keys to user data, skipping names starting with ".bak"; a file that fails to parse
     * or read is logged and skipped so the rest still load.
     */
    private HashMap<Integer, UserBookData> deserializeUserData(File[] files) {
        HashMap<Integer, UserBookData> userDataMap = new HashMap<Integer, UserBookData>();
        for (File f : files) {
            try {
                if (!f.getName().startsWith(".bak")) {
                    int key = Integer.valueOf(GeneralUtilities.getFileNameWithoutExtension(f));
                    MainLogger.debug("Reading serialized book user data for file %s",
                            f.getName());
                    UserBookData userBookData =
                        (UserBookData) GeneralUtilities.deserializeFile(f, false);
                    MainLogger.debug("Read user book data from %s", f.getName());
                    userDataMap.put(key, userBookData);
                }
            } catch (Exception e) {
                MainLogger.throwable(e, "Error deserializing book user data %s: %s", f, e);
            }
        }
        return userDataMap;
    }

    @Override
    protected File buildLibraryFile() {
        return new File(getBaseFolder(), "library.dat");
    }


    @Override
    public void saveEntireLibrary(Library library) throws PersistenceException {
        // The library file is written first, then each book's user data; an exception from one
        // book stops the loop with the library file already written.
        saveLibraryFile(library);
        for (Book book : library.getBooksAsList()) {
            saveUserData(book);
        }
    }

    /**
     * A backup is made before writing, and ok turns true only after serialization returns. The
     * finally block therefore restores the backup on any exception, which still propagates to the
     * caller.
     */
    private void saveLibraryFile(Library library) throws PersistenceException {
        boolean ok = false;
        File libFile = null;
        File backup = null;
        try {
            libFile = buildLibraryFile();
            backup = GeneralUtilities.backupFile(libFile);
            GeneralUtilities.serializeObject(library, libFile, false);
            ok = true;
        } finally {
            if (!ok && backup != null) {
                GeneralUtilities.revertFromBackup(backup);
            }
        }
    }

    @Override
    public void saveUserData(Book book) throws PersistenceException {
        // The name comes from the key, such as "42.dat" for key 42, matching the name
        // readLibraryAndUserData parses back.
        File f = new File(getUserDataFolder(), String.format("%d.dat", book.getKey()));
        GeneralUtilities.serializeObject(book.getUserData(), f, false);
    }

    @Override
    public void removeAllUserData() throws PersistenceException {
        // Only logs the user data files; nothing is deleted
        MainLogger.warn("Removing ALL user data files");
        File[] files = getUserDataFolder().listFiles();
        if (files != null) {
            for (File f : files) {
                MainLogger.warn("Removing user data file %s", f);
            }
        }
    }

    @Override
    public void copyTrialVersionFiles() {
        File lib = buildLibraryFile();
        if (!lib.exists()) {
            try {
                MainLogger.info("Library file %s does not exist, attempt to import library file from trial version",
                                lib);
                File trialLibrary = createTrialVersionOfFile(lib);
                if (trialLibrary.exists()) {
                    MainLogger.info("Copying trial library file %s to %s", trialLibrary, lib);
                    GeneralUtilities.copyFile(trialLibrary, lib);
                }
                // Images and user data are copied even when no trial library file was found.
                File trialImages = createTrialVersionOfFile(getImageFolder());
                copyDirectory(trialImages, getImageFolder());
                File trialUser = createTrialVersionOfFile(getUserDataFolder());
                copyDirectory(trialUser, getUserDataFolder());
            } catch (Exception e) {
                MainLogger.throwable(e, "Error importing library from trial version: %s", e);
            }
        } else {
            MainLogger.debug("Library exists, not importing from trial version");
        }
    }

    /**
     * Copies only top-level entries missing from the target, keeping files already there; does
     * nothing unless both paths are directories.
     */
    private void copyDirectory(File src, File trg) throws IOException {
        if (src.isDirectory() && trg.isDirectory()) {
            for (File f : src.listFiles()) {
                File targetFile = new File(trg, f.getName());
                if (!targetFile.exists()) {
                    MainLogger.debug("Copy trial file %s to %s", f, targetFile);
                    GeneralUtilities.copyFile(f, targetFile);
                }
            }
        }
    }

    private File createTrialVersionOfFile(File f) {
        // String.replace substitutes every occurrence of the package segment in the absolute path,
        // giving the same path under the trial package.
        return new File(f.getAbsolutePath().replace("com.solrivan.abp",
                                                    "com.solrivan.abp.trial"));
    }
}
