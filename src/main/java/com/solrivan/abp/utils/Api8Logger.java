/*
 * Adapts LogInterface to the app's logging by forwarding each call unchanged to the matching
 * static method of MainLogger.
 */
package com.solrivan.abp.utils;

import com.pelmevan.abp.api8.LogInterface;

public class Api8Logger implements LogInterface {
    @Override
    public void info(String message, Object... args) {
        MainLogger.info(message, args);
    }

    @Override
    public void warn(String message, Object... args) {
        MainLogger.warn(message, args);
    }

    @Override
    public void throwable(Throwable t, String message, Object... args) {
        // The throwable is passed along first, just as it arrives.
        MainLogger.throwable(t, message, args);
    }

    @Override
    public void debug(String message, Object... args) {
        MainLogger.debug(message, args);
    }

    @Override
    public void verbose(String message, Object... args) {
        MainLogger.verbose(message, args);
    }
}
