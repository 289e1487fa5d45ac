package com.solrivan.abp.filesystem;

import com.solrivan.abp.stats.ListeningStatistics;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;

import java.io.File;

/**
 * File-based implementation of a statistics persistence layer, writes listening statistics to a single file using Java object serialization.
 */
public class FileSerializationStatisticsDal implements StatisticsDal {

    private File baseFolder;

    public static int readLibraryVersion = 1100;

    /**
     * Construct a new file DAL based on some application folder.
     * @param baseFolder the folder that should contain the statistics file.
     */
    public FileSerializationStatisticsDal(File baseFolder) {
        this.baseFolder = baseFolder;
    }

    @Override
    public ListeningStatistics readListeningStatistics() {
        // A missing file, or one that fails to deserialize, yields fresh empty statistics, so
        // callers never receive null.
        File f = getListeningStatisticsFile();
        if (f.exists()) {
            try {
                return (ListeningStatistics) GeneralUtilities.deserializeFile(f, true);
            } catch (PersistenceException e) {
                MainLogger.throwable(e, "Error deserializing statistics: %s", e);
            }
        }
        return new ListeningStatistics();
    }

    @Override
    public void persistListeningStatistics(ListeningStatistics stats) {
        // Failures are logged and not rethrown, so the caller cannot tell a failed save from a
        // successful one.
        try {
            GeneralUtilities.serializeObject(stats, getListeningStatisticsFile(), true);
        } catch (PersistenceException e) {
            MainLogger.throwable(e, "Error serializing statistics: %s", e);
        }
    }

    private File getListeningStatisticsFile() {
        // Always "statistics.dat" directly under the base folder.
        return new File(baseFolder, "statistics.dat");
    }
}
