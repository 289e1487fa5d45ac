/*
 * Turns play and pause changes into listening time. Shared static state holds whether playback is
 * on and when time was last counted. Each update credits the gap since then to today and persists
 * the statistics.
 */
package com.solrivan.abp.stats;

import com.solrivan.abp.ds.Book;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

public class StatisticsManager {
    private static boolean playing = false;
    private static long lastUpdate = System.currentTimeMillis();


    /**
     * Time is credited before the flag flips, so a span counts under the state it ran in. Playing
     * for 300,000 ms and then pausing adds 300,000 ms.
     */
    public static synchronized void setPlayStatus(Book book, boolean isPlaying) {
        if (isPlaying != playing) {
            updatePlayTime();
            playing = isPlaying;
            MainLogger.debug("Statistics: change play state to %s", isPlaying);
        }
    }

    /**
     * lastUpdate is left unchanged while collection is off.
     */
    public static synchronized void updatePlayTime() {
        if (!Repository.getConfiguration().isCollectStatistics()) {
            MainLogger.debug("Statistics: Ignoring play-time update: not collecting statistics");
        }
        else {
            long now = System.currentTimeMillis();
            if (playing) {
                try {
                    long playTime = now - lastUpdate;
                    String today = GeneralUtilities.getTodayDate();
                    ListeningStatistics statistics = Repository.getStatistics();
                    MainLogger.debug("Statistics: Adding %d ms to %s play time", playTime, today);
                    statistics.addDuration(today, playTime);
                    Repository.getStatisticsDal().persistListeningStatistics(statistics);
                } catch (Exception e) {
                    MainLogger.throwable(e, "Error updating statistics: %s", e);
                }
            } else {
                MainLogger.debug("Statistics: Not playing, not updating play time");
            }
            // The time mark moves forward even when nothing was added, so paused time or a span
            // that failed to save is never counted later.
            lastUpdate = now;
            MainLogger.debug("Statistics: Last update changed to %d", lastUpdate);
        }
    }
}
