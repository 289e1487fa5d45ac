/*
 * Appends timestamped log lines to one file for each prefix and day, in a folder on external
 * storage. The constructor opens the stream once, and every call writes a line with a level tag
 * and flushes it straight away. If the file cannot be opened, lines go to standard output instead.
 */
package com.solrivan.abp.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A custom logger which writes to a file.
 */
public class FileLogger implements SolrivanLogger {

    public static final File LOGS_FOLDER = new File(Environment.getExternalStorageDirectory(), "logs_solrivan");
    /**
     * Each thread gets its own formatter because SimpleDateFormat keeps internal state while
     * formatting.
     */
    private static ThreadLocal<SimpleDateFormat> FORMATTER = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        }
    };

    private PrintStream ps;

    public FileLogger(String loggingPrefix) {
        try {
            // Falls back to standard output if the log file cannot be opened
            ps = System.out;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The date is fixed here, so a logger that runs past midnight keeps writing to the
            // first day's file, named like prefix_yyyy-MM-dd.txt.
            String fileName = String.format("%s_%s.txt", loggingPrefix, dateFormat.format(new Date()));
            File output = new File(LOGS_FOLDER, fileName);
            output.getParentFile().mkdirs();
            // Append mode adds to an existing file for the same prefix and day instead of
            // overwriting it.
            ps = new PrintStream(new FileOutputStream(output, true));
        } catch (Exception e) {
            System.err.println("Error creating output file for file logger: " + e);
            e.printStackTrace();
        }
    }

    @Override
    public void info(String message, Object... args) {
        // The message is joined into the format string, so args fill its specifiers, and a newline
        // is added.
        ps.printf(prefix("INFO") + message + "\n", args);
        ps.flush();
    }

    @Override
    public void warn(String message, Object... args) {
        ps.printf(prefix("WARN") + message + "\n", args);
        ps.flush();
    }

    @Override
    public void throwable(Throwable t, String message, Object... args) {
        // The stack trace is written before the message line.
        t.printStackTrace(ps);
        ps.printf(prefix("THROWABLE") + message + "\n", args);
        ps.flush();
    }

    @Override
    public void debug(String message, Object... args) {
        ps.printf(prefix("DEBUG") + message + "\n", args);
        ps.flush();
    }

    @Override
    public void verbose(String message, Object... args) {
        ps.printf(prefix("VERBOSE") + message + "\n", args);
        ps.flush();
    }

    @Override
    public boolean isPrintToFile() {
        return true;
    }

    private String prefix(String type) {
        // The type is left-aligned in 9 columns, the length of THROWABLE, so the colons line up,
        // as in "INFO     : ".
        return String.format("%s %-9s: ", FORMATTER.get().format(new Date()), type);
    }

}
