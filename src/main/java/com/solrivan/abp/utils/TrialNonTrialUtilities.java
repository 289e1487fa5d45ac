/*
 * Holds the build mode as a static value that starts as MARKET_TRIAL and has no setter here; the
 * trial check is delegated to that mode.
 */
package com.solrivan.abp.utils;

import com.solrivan.abp.trial.AudioBookPlayer;

public class TrialNonTrialUtilities {
    private static BuildMode mode = BuildMode.MARKET_TRIAL;

    public static BuildMode getMode() {
        return mode;
    }

    public static boolean isTrial() {
        return mode.isTrial();
    }

    public static String getAppPackageName() {
        // The package name is taken from the AudioBookPlayer class at run time.
        return AudioBookPlayer.class.getPackage().getName();
    }
}
