/*
 * Loads sounds on a background daemon thread by asking each listener in the list, in order, to
 * prepare its sounds. A failure on one listener is logged and the loop moves on to the next.
 * Another thread can call setKeepRunning(false) to stop the loop before the next listener starts;
 * the flag is volatile so that change is seen here.
 */
package com.solrivan.abp.utils;

import com.solrivan.abp.accessibility.AbstractAccessibilityOnClickListener;

import java.util.List;

public class SoundPoolLoader extends Thread {

    private volatile boolean keepRunning = true;
    private final List<AbstractAccessibilityOnClickListener> listeners;

    public SoundPoolLoader(final List<AbstractAccessibilityOnClickListener> listeners) {
        this.listeners = listeners;
        // As a daemon this thread does not keep the JVM alive once all other threads have ended.
        setDaemon(true);
    }

    public boolean isKeepRunning() {
        return keepRunning;
    }

    public void setKeepRunning(boolean keepRunning) {
        this.keepRunning = keepRunning;
    }

    @Override
    public void run() {
        // The size is read once, so listeners appended after the loop starts are not visited.
        int listenersSize = listeners.size();
        // The stop flag is checked before each listener, so a stop request lets the current
        // prepareSounds call finish but skips the rest.
        for (int i = 0; keepRunning && i < listenersSize; i++) {
            AbstractAccessibilityOnClickListener listener = listeners.get(i);
            try {
                MainLogger.verbose("Sound loader preparing sounds for %s", listener.getDescription());
                listener.prepareSounds();
            } catch (final Exception e) {
                // A failure after a stop request is logged only as a warning, while a failure
                // during a normal run goes to the throwable log.
                if (keepRunning) {
                    MainLogger.throwable(e, "Error loading sounds for %s: %s", listener.getClass().getSimpleName(), e);
                } else {
                    MainLogger.warn("Failed to load sounds for %s while shutting "
                            + "down: %s", listener.getClass().getSimpleName(), e);
                }
            }
        }
    }
}
