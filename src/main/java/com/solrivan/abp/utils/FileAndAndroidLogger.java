/*
 * Sends every log call to a FileLogger and then to an AndroidLogger, so each message appears in
 * both the log file and the Android log.
 */
package com.solrivan.abp.utils;

/**
 * A custom logger, logs both to a file and using Android logger.
 */
public class FileAndAndroidLogger implements SolrivanLogger {
    /**
     * The Android side needs no setup, while the file side is created in the constructor with the
     * caller's prefix.
     */
    private final AndroidLogger android = new AndroidLogger();
    private final FileLogger file;

    public FileAndAndroidLogger(String loggingPrefix) {
        // FileLogger opens its output file here, once for the life of this logger.
        file = new FileLogger(loggingPrefix);
    }

    @Override
    public void info(String message, Object... args) {
        // Each call writes to the file first and then to the Android log, with the same format and
        // arguments.
        file.info(message, args);
        android.info(message, args);
    }

    @Override
    public void warn(String message, Object... args) {
        file.warn(message, args);
        android.warn(message, args);
    }

    @Override
    public void throwable(Throwable t, String message, Object... args) {
        file.throwable(t, message, args);
        android.throwable(t, message, args);
    }

    @Override
    public void debug(String message, Object... args) {
        file.debug(message, args);
        android.debug(message, args);
    }

    @Override
    public void verbose(String message, Object... args) {
        file.verbose(message, args);
        android.verbose(message, args);
    }

    @Override
    public boolean isPrintToFile() {
        // Returns true even when FileLogger could not open its file and fell back to standard
        // output.
        return true;
    }
}
