package com.pelmevan.abp.api8;

/**
 * An interface for logging purposes
 */
public interface LogInterface {
    /**
     * Logs a message at debug level
     *
     * @param msgFormat the template of the message to log
     * @param args      the arguments of the message
     */
    void debug(String msgFormat, Object... args);

    /**
     * Logs a message at verbose level
     *
     * @param msgFormat the template of the message to log
     * @param args      the arguments of the message
     */
    void verbose(String msgFormat, Object... args);

    /**
     * Logs a message at warn level
     *
     * @param msgFormat the template of the message to log
     * @param args      the arguments of the message
     */
    void warn(String msgFormat, Object... args);

    /**
     * Logs a message at info level
     *
     * @param msgFormat the template of the message to log
     * @param args      the arguments of the message
     */
    void info(String msgFormat, Object... args);

    /**
     * Logs an exception
     *
     * @param thr       the exception to log
     * @param msgFormat the template of the message to log
     * @param args      the arguments of the message
     */
    void throwable(Throwable thr, String msgFormat, Object... args);
}
