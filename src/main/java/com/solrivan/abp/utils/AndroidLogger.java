/*
 * Sends formatted messages to the Android log, one level per method. Every entry uses the simple
 * name of AudioBookPlayer as its tag, and messages are built with String.format.
 */
package com.solrivan.abp.utils;

import android.util.Log;

import com.solrivan.abp.trial.AudioBookPlayer;

public class AndroidLogger implements SolrivanLogger {

    @Override
    public void info(String message, Object... args) {
        // String.format throws if the specifiers in message do not match args, and a literal
        // percent sign in a message must be written as %%.
        Log.i(AudioBookPlayer.class.getSimpleName(), String.format(message, args));
    }

    @Override
    public void warn(String message, Object... args) {
        Log.w(AudioBookPlayer.class.getSimpleName(), String.format(message, args));
    }

    @Override
    public void throwable(Throwable t, String message, Object... args) {
        Log.e(AudioBookPlayer.class.getSimpleName(), String.format(message, args), t);
    }

    @Override
    public void debug(String message, Object... args) {
        Log.d(AudioBookPlayer.class.getSimpleName(), String.format(message, args));
    }

    @Override
    public void verbose(String message, Object... args) {
        Log.v(AudioBookPlayer.class.getSimpleName(), String.format(message, args));
    }

    @Override
    public boolean isPrintToFile() {
        // Returns false because output goes only to the Android log.
        return false;
    }

}
