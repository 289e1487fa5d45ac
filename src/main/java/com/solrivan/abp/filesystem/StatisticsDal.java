package com.solrivan.abp.filesystem;

import com.solrivan.abp.stats.ListeningStatistics;

/**
 * Persistence layer interface for listening statistics
 */
public interface StatisticsDal {

    /**
     * Read persisted listening statistics, or create new ones
     *
     * @return the statistics
     */
    ListeningStatistics readListeningStatistics();

    /**
     * Persist the listening statistics
     *
     * @param stats the statistics
     */
    void persistListeningStatistics(ListeningStatistics stats);
}
