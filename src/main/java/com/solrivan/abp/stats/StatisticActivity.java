/*
 * Builds a screen of listening statistics from the shared ListeningStatistics in Repository.
 * calculateStatsData copies the per-day durations and folds them into a StatsData snapshot, which
 * updateTables writes into four tables: general figures, the last seven days, totals per year and
 * averages per weekday. A reset button asks for confirmation, then clears and persists the
 * statistics and rebuilds all tables. A toggle turns collection on or off in the configuration and
 * persists it at once.
 */
package com.solrivan.abp.stats;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.solrivan.abp.ds.Duration;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralAndroidUtilities;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class StatisticActivity extends Activity {
    private static final Random RANDOM = new Random(12345678);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stats);
        StatsData stats = calculateStatsData();
        updateTables(stats);
        GeneralAndroidUtilities.findButton(this, R.id.stats_reset).setOnClickListener(new ResetClickListener());
        // The checked state is set before the listener is attached, so showing the stored value
        // does not fire onCheckedChanged and write the configuration back.
        GeneralAndroidUtilities.findToggleButton(this, R.id.stats_enabled).setChecked(Repository.getConfiguration().isCollectStatistics());
        GeneralAndroidUtilities.findToggleButton(this, R.id.stats_enabled).setOnCheckedChangeListener(new StatsEnabledChangeListener());
    }

    private void updateTables(StatsData stats) {
        setGeneralData(stats);
        setLastWeekData(stats);
        setYearData(stats);
        setWeekdayData(stats);
    }

    private void setGeneralData(StatsData stats) {
        TableLayout table = (TableLayout)findViewById(R.id.stats_table_general);
        // Each table is rebuilt from scratch, because the reset path calls updateTables again on
        // tables that already hold rows.
        table.removeAllViews();

        // All StatsData durations are milliseconds, and Duration formats them with a day part.
        addTableRow(table, getString(R.string.stats_general_total), new Duration(stats.total).toStringWithDays());
        // count is the number of days that have an entry, not the number of calendar days since
        // statistics began.
        addTableRow(table, getString(R.string.stats_general_days), String.format("%,d", stats.count));
        addTableRow(table, getString(R.string.stats_general_today), new Duration(stats.today).toStringWithDays());
        addTableRow(table, getString(R.string.stats_general_daily), new Duration(stats.dailyAverage).toStringWithDays());
        addTableRow(table, getString(R.string.stats_general_this_month), new Duration(stats.thisMonth).toStringWithDays());
        addTableRow(table, getString(R.string.stats_general_this_year), new Duration(stats.thisYear).toStringWithDays());
    }

    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, d MMM yyyy");
    private void setLastWeekData(StatsData stats) {
        TableLayout table = findViewById(R.id.stats_table_week);
        table.removeAllViews();

        // Rows follow the insertion order of lastWeek, which runs from six days ago up to today.
        for (Map.Entry<String, Long> entry : stats.lastWeek.entrySet()) {
            String date = entry.getKey();
            Calendar cal = GeneralUtilities.stringToCalendarDate(date);
            addTableRow(table, DATE_FORMAT.format(cal.getTime()), new Duration(entry.getValue()).toStringWithDays());
        }
    }

    private void setYearData(StatsData stats) {
        TableLayout table = findViewById(R.id.stats_table_year);
        table.removeAllViews();

        // Rows follow the order in which each year was first met while iterating the copied
        // HashMap, so they are not sorted.
        for (Map.Entry<Integer, Long> entry : stats.years.entrySet()) {
            addTableRow(table, String.valueOf(entry.getKey()), new Duration(entry.getValue()).toStringWithDays());
        }
    }

    /**
     * Keys match the values of Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday is 7.
     */
    private static Map<Integer,String> WEEKDAYS = new HashMap<>();
    static {
        WEEKDAYS.put(1, "Sunday");
        WEEKDAYS.put(2, "Monday");
        WEEKDAYS.put(3, "Tuesday");
        WEEKDAYS.put(4, "Wednesday");
        WEEKDAYS.put(5, "Thursday");
        WEEKDAYS.put(6, "Friday");
        WEEKDAYS.put(7, "Saturday");
    }
    private void setWeekdayData(StatsData stats) {
        TableLayout table = findViewById(R.id.stats_table_daily);
        table.removeAllViews();

        // weekdayAverage is pre-filled with keys 1 to 7 in order, so all seven weekdays appear
        // from Sunday to Saturday, and a weekday with no data shows 0.
        for (Map.Entry<Integer, AccumulatedDuration> entry : stats.weekdayAverage.entrySet()) {
            addTableRow(table, WEEKDAYS.get(entry.getKey()), new Duration(entry.getValue().getAverage()).toStringWithDays());
        }
    }

    /**
     * Each entry adds two children to the table: the row and a 1-pixel black TextView that acts as
     * a divider.
     */
    private void addTableRow(TableLayout table, String label, String value) {
        TableRow row = new TableRow(this);
        row.addView(createLeftLabel(label));
        row.addView(createRightValue(value));
        row.setPadding(0, 3, 0, 3);
        table.addView(row);
        TextView horizontalBar = new TextView(this);
        horizontalBar.setHeight(1);
        horizontalBar.setText("");
        horizontalBar.setBackgroundColor(Color.BLACK);
        table.addView(horizontalBar);
    }

    private StatsData calculateStatsData() {
        //Make working copy so we don't bother other threads:
        StatsData result = new StatsData();
        // A copy, made under the statistics' lock, so iterating does not conflict with playback
        // threads that keep adding durations.
        ListeningStatistics statistics = Repository.getStatistics();
        Map<String, Long> dailyDurations;
        synchronized (statistics) {
            dailyDurations = new HashMap<String, Long>(statistics.getDailyDurations());
        }

        String dateToday = GeneralUtilities.getTodayDate();
        GregorianCalendar gc = new GregorianCalendar();
        int currentYear = gc.get(Calendar.YEAR);
        int currentMonth = gc.get(Calendar.MONTH);

        // The total comes from the statistics' own counter, not from summing the copied days.
        result.total = Repository.getStatistics().getTotalDuration();
        Long durationToday = dailyDurations.get(dateToday);
        result.today = durationToday == null ? 0 : durationToday;
        // The average is over days with an entry: 3,600,000 ms over 4 such days gives 900,000 ms.
        // An empty map gives 0 rather than a division by zero.
        result.dailyAverage = dailyDurations.isEmpty() ? 0 : result.total / dailyDurations.size();
        result.count = dailyDurations.size();
        // Seeding all seven weekdays means the get at the end of the loop below never returns null
        // for any DAY_OF_WEEK value.
        for (int i=1; i < 8; i++) {
            result.weekdayAverage.put(i, new AccumulatedDuration());
        }

        // Counts down so the LinkedHashMap holds the oldest day first and today last. Days without
        // an entry are shown as 0.
        for (int i=6; i>=0; i--) {
            String pastDate = GeneralUtilities.getPastDate(i);
            Long dur = dailyDurations.get(pastDate);
            result.lastWeek.put(pastDate, dur == null ? 0 : dur);
        }

        // Each day's duration is added to its year, possibly to this month and year, and to its
        // weekday. For example, 60,000 ms on a Monday of the current month adds to all three, plus
        // Monday's count.
        for (Map.Entry<String,Long> entry : dailyDurations.entrySet()) {
            GregorianCalendar cal = GeneralUtilities.stringToCalendarDate(entry.getKey());
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int weekday = cal.get(Calendar.DAY_OF_WEEK);
            Long duration = entry.getValue();

            Long valYear = result.years.get(year);
            if (valYear == null) {
                valYear = 0L;
            }
            result.years.put(year, valYear + duration);

            // Calendar.MONTH is zero-based on both sides, so the comparison is consistent. The
            // year must match too, so the same month of an earlier year is excluded.
            if (year == currentYear && month == currentMonth) result.thisMonth += duration;
            if (year == currentYear) result.thisYear += duration;

            result.weekdayAverage.get(weekday).addDuration(duration);
        }

        return result;
    }

    private TextView createLeftLabel(String text) {
        TextView label = new TextView(this);
        label.setTextColor(Color.rgb(15, 15, 15));
        label.setText(text);
        label.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        label.setPadding(10, 0, 0, 0);
        return label;
    }

    private TextView createRightValue(String text) {
        TextView value = new TextView(this);
        value.setText(text);
        value.setTextColor(Color.rgb(15, 15, 255));
        value.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        value.setPadding(0, 0, 10, 0);
        return value;
    }


    /**
     * Snapshot of figures that is built off the live statistics and only read by the table
     * setters.
     */
    private static class StatsData {
        private long total;
        private long today;
        private long dailyAverage;
        private long thisMonth;
        private long thisYear;
        private long count;
        private LinkedHashMap<String, Long> lastWeek = new LinkedHashMap<>();
        private LinkedHashMap<Integer, Long> years = new LinkedHashMap<>();
        private LinkedHashMap<Integer, AccumulatedDuration> weekdayAverage = new LinkedHashMap<>();
    }

    /**
     * Collects a sum and a count for one weekday. The average uses integer division, so 1000, 2000
     * and 2500 ms give 5500 / 3 = 1833 ms.
     */
    private static class AccumulatedDuration {
        private long total = 0;
        private int count = 0;

        private void addDuration(long duration) {
            total += duration;
            count++;
        }
        private long getAverage() {
            return count == 0 ? 0 : total / count;
        }
    }

    /**
     * Acts as both the button handler and the yes action of the confirmation dialog it opens, so
     * performAction runs only after the user confirms.
     */
    private class ResetClickListener implements View.OnClickListener, GeneralAndroidUtilities.DialogYesAction {
        @Override
        public void onClick(View view) {
            StatisticActivity context = StatisticActivity.this;
            GeneralAndroidUtilities.buildYesNoDialog(context,
                    context.getString(R.string.prompt_reset_statistics),
                    context.getString(R.string.yes), context.getString(R.string.no), this).show();
        }

        @Override
        public void performAction() {
            MainLogger.info("Resetting statistics");
            ListeningStatistics statistics = Repository.getStatistics();
            // The order matters: reset the shared object, persist the now empty state, then
            // recompute, so the tables show zeros that match what was stored.
            statistics.reset();
            Repository.getStatisticsDal().persistListeningStatistics(statistics);
            StatsData stats = calculateStatsData();
            updateTables(stats);
        }
    }

    /**
     * The flag is written to the configuration and persisted straight away. StatisticsManager
     * reads this flag on every play-time update.
     */
    private class StatsEnabledChangeListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            MainLogger.info("Changing collect statistics to %s", isChecked);
            Repository.getConfiguration().setCollectStatistics(isChecked);
            Repository.persistConfiguration(StatisticActivity.this);
        }
    }
}
