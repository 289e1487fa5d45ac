/*
 * Represents a span or position in time as a mutable count of milliseconds, built from a long,
 * fractional seconds, an "h:mm:ss" or "mm:ss" string, or another Duration. add and subtract change
 * the instance itself, so callers that must keep a value copy it first, as
 * Chapter.getPlayEndOffset does. Comparison, the component getters and the text formats all work
 * from the single millisecond field, which is also all that gets serialized.
 */
package com.solrivan.abp.ds;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Duration implements Comparable<Duration>, Serializable {
    static final long serialVersionUID = 12345678900005L;

    /**
     * Evaluates to "00:00", because zero seconds takes the minutes:seconds branch of
     * millisToString.
     */
    public static final String ZERO_STRING = new Duration(0L).toString();

    private long dur;

    public Duration(long dur) {
        this.dur = dur;
    }

    /**
     * Truncates toward zero: 1.5 gives 1500 ms and 0.0015 gives 1 ms.
     */
    public Duration(double seconds) {
        dur = (long) (1000 * seconds);
    }

    /**
     * Needs at least two colon-separated whole numbers. Hours are added only when there are
     * exactly three parts. "1:02:03" is 3 + 120 + 3600 = 3723 s, stored as 3723000 ms.
     */
    public Duration(String dur) {
        String[] vals = dur.split(":");
        long secs = Long.valueOf(vals[vals.length - 1]);
        secs += 60L * Long.valueOf(vals[vals.length - 2]);
        if (vals.length == 3) {
            secs += 3600L * Long.valueOf(vals[vals.length - 3]);
        }

        this.dur = 1000L * secs;
    }

    public Duration(Duration src) {
        this.dur = src.dur;
    }

    public void add(Duration other) {
        dur += other.dur;
    }

    public void subtract(Duration other) {
        dur -= other.dur;
    }

    public boolean isBefore(Duration other) {
        return dur < other.dur;
    }

    public boolean isBeforeOrEqual(Duration other) {
        return dur <= other.dur;
    }

    public boolean isAfter(Duration other) {
        return dur > other.dur;
    }

    public boolean isAfterOrEqual(Duration other) {
        return dur >= other.dur;
    }

    public long getMillis() {
        return dur;
    }

    /**
     * Total whole seconds, not the 0-59 remainder that getCompleteSeconds returns.
     */
    public int getSeconds() {
        return (int) (dur / 1000);
    }

    public int getMinutes() {
        return (int) (dur / 1000 / 60);
    }

    @Override
    public String toString() {
        return millisToString(dur, false);
    }

    public String toStringWithDays() {
        return millisToString(dur, true);
    }

    /**
     * The result is negative when end is before start.
     */
    public static Duration diff(Duration start, Duration end) {
        return new Duration(end.dur - start.dur);
    }

    @Override
    public int compareTo(Duration o) {
        return new Long(this.dur).compareTo(o.dur);
    }

    public long millisDiff(long dur) {
        return this.dur - dur;
    }

    /**
     * Hours appear only above 3600 s, so 3600000 ms prints as "60:00" and 3723000 ms as "1:02:03".
     * Days appear only when allowDays is set and hours exceed 24: 90000 s is 25 h and gives "1 day
     * 1:00:00", while exactly 24 h prints as "24:00:00".
     */
    public static String millisToString(long millis, boolean allowDays) {
        int seconds = (int) (millis / 1000);
        int modSeconds = seconds % 60;
        String s;

        if (seconds > 3600) {
            int hours = seconds / 3600;
            int minutes = seconds / 60 - hours * 60;
            if (hours > 24 && allowDays) {
                int days = hours / 24;
                hours = hours % 24;
                s = String.format("%d day%s %d:%02d:%02d", days, days > 1 ? "s" : "", hours, minutes, modSeconds);
            } else {
                s = String.format("%d:%02d:%02d", hours, minutes, modSeconds);
            }
        } else {
            int minutes = seconds / 60;
            s = String.format("%02d:%02d", minutes, modSeconds);
        }

        return s;
    }

    /**
     * Uses the same layout as millisToString without days. When the millisecond remainder is
     * non-zero, it adds a comma and that remainder as a plain number: 61050 ms gives "01:01,50".
     */
    public String toPreciseString() {
        int modMillis = (int) (dur % 1000);
        int seconds = (int) (dur / 1000);
        int modSeconds = seconds % 60;
        StringBuilder str = new StringBuilder();

        if (seconds > 3600) {
            int hours = seconds / 3600;
            int minutes = seconds / 60 - hours * 60;
            str.append(String.format("%d:%02d:%02d", hours, minutes, modSeconds));
        } else {
            int minutes = seconds / 60;
            str.append(String.format("%02d:%02d", minutes, modSeconds));
        }

        if (modMillis > 0) {
            str.append(",");
            str.append(modMillis);
        }

        return str.toString();
    }

    public int getCompleteHours() {
        return (int) (dur / 1000 / 3600);
    }

    /**
     * Minutes within the hour, 0-59. Together with getCompleteHours and getCompleteSeconds, this
     * splits 3723000 ms into 1, 2 and 3.
     */
    public int getCompleteMinutes() {
        return (int) ((dur / 1000 / 60) % 60);
    }

    public int getCompleteSeconds() {
        return (int) ((dur / 1000) % 60);
    }

    /**
     * The stream carries just the millisecond count, and readObject restores it in the same single
     * step.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(dur);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        dur = in.readLong();
    }
}
