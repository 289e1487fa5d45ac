package com.solrivan.abp.utils;

/**
 * Custom abstracted logger, supports printing to file.
 */
public interface SolrivanLogger {

    /**
     * Prints a message at the INFO level.
     *
     * @param message the message format to print
     * @param args    arguments
     */
    void info(String message, Object... args);

    /**
     * Prints a message at the WARN level.
     *
     * @param message the message format to print
     * @param args    arguments
     */
    void warn(String message, Object... args);

    /**
     * Prints an exception.
     *
     * @param t       the exception
     * @param message the message format to print
     * @param args    arguments
     */
    void throwable(Throwable t, String message, Object... args);

    /**
     * Prints a message at the DEBUG level.
     *
     * @param message the message format to print
     * @param args    arguments
     */
    void debug(String message, Object... args);

    /**
     * Prints a message at the VERBOSE level.
     *
     * @param message the message format to print
     * @param args    arguments
     */
    void verbose(String message, Object... args);

    /**
     * Indicates whether the logger prints to a file.
     *
     * @return <code>true</code> if yes, <code>false</code> otherwise
     */
    boolean isPrintToFile();


}
