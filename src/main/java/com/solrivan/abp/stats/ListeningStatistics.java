package com.solrivan.abp.stats;

import com.solrivan.abp.utils.MainLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The global statics of listening to audiobooks on the device. This is a mutable object. To make it persistent,
 * you need to implement loading and saving yourself.
 */
public class ListeningStatistics implements Serializable {
    /**
     * Fixed so that previously saved statistics keep deserializing even when this class changes.
     */
    static final long serialVersionUID = 12345678901000L;
    /**
     * Static, so the version read from the last deserialized object is shared by all instances.
     */
    private static int readLibraryVersion = 1100;
    private long totalDuration = 0;
    private SortedMap<String, Long> dailyDurations = new TreeMap<String, Long>();




    /**
     * @param date the day the duration is added to
     * @param duration the duration in milli seconds to add to the total as well as the day in question
     */
    public synchronized void addDuration(String date, long duration) {
        // The same duration goes to both the overall total and the given day, keeping the total
        // equal to the sum of all days while nothing else writes to them.
        totalDuration += duration;
        Long oldDaily = dailyDurations.get(date);
        // Adds to an existing day or starts a new one. For example, a day at 1,000 ms plus 500 ms
        // becomes 1,500 ms.
        long dailyTotal = oldDaily != null ? oldDaily + duration : duration;
        dailyDurations.put(date, dailyTotal);
    }

    /**
     * @return the total duration for all books in this library, in milli seconds.
     */
    public long getTotalDuration() {
        return totalDuration;
    }

    /**
     * @return all days in this library with their total duration on that day.
     */
    public Map<String, Long> getDailyDurations() {
        // Returns the live map rather than a copy, so callers on other threads should copy it
        // before iterating.
        return dailyDurations;
    }

    /**
     * Must read fields in exactly the order writeObject writes them: int version, long total, then
     * the map.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        readLibraryVersion = in.readInt();
        MainLogger.info("Starting deserializing statistics. Version is %d", readLibraryVersion);
        totalDuration = in.readLong();
        dailyDurations = (SortedMap<String, Long>) in.readObject();
        // A null map in the stream becomes an empty one, so callers never get null from
        // getDailyDurations.
        if (dailyDurations == null) {
            dailyDurations = new TreeMap<String, Long>();
        }
    }

    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // The version written here differs from the static field's starting value, and readObject
        // overwrites that field with it.
        int ver = 1200;
        MainLogger.info("Starting serializing statistics. Version is %d", ver);
        out.writeInt(ver);
        out.writeLong(totalDuration);
        SortedMap<String, Long> map = dailyDurations;
        if (map == null) {
            map = new TreeMap<String, Long>();
        }
        out.writeObject(map);
    }

    public synchronized void reset() {
        totalDuration = 0;
        dailyDurations.clear();
    }
}
