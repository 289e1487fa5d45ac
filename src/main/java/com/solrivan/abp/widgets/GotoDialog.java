package com.solrivan.abp.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.solrivan.abp.ds.Chapter;
import com.solrivan.abp.ds.Duration;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.GeneralUtilities;
import com.solrivan.abp.utils.MainLogger;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.ArrayWheelAdapter;
import kankan.wheel.widget.NumericWheelAdapter;
import kankan.wheel.widget.WheelAdapter;
import kankan.wheel.widget.WheelView;

/**
 * Lets the user go to a time in the book or to a chapter. After it is dismissed, getResultChapter or
 * getResultTime tells what was chosen; both are null when nothing was.
 */
public class GotoDialog extends Dialog {
    private boolean useSpinners = false;
    private boolean configurationChanged = false;
    private Integer resultChapter = null;
    private Long resultTime = null;
    private Duration bookDuration = null;
    private List<Chapter> chapters = new ArrayList<Chapter>();

    public GotoDialog(Context context) {
        super(context);
        setTitle(R.string.cd_goto);
        setCancelable(true);
        // Built here, so the content exists before the first showing even when the activity never
        // asks for it (the spinner mode did not change).
        createDialogData();
    }

    public boolean isUseSpinners() {
        return useSpinners;
    }

    public void setUseSpinners(boolean useSpinners) {
        this.useSpinners = useSpinners;
    }

    public boolean isConfigurationChanged() {
        return configurationChanged;
    }

    public void setConfigurationChanged(boolean configurationChanged) {
        this.configurationChanged = configurationChanged;
    }

    /**
     * Builds the dialog's content in the current mode (wheels or spinners). Each button sets its own
     * result only, then closes the dialog.
     */
    public void createDialogData() {
        MainLogger.debug("Building goto dialog content, spinners mode is %s", useSpinners);
        setContentView(useSpinners ? R.layout.spinners_goto_dialog : R.layout.goto_dialog);
        findViewById(R.id.goto_time_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                long time = 3600000L * getSelected(R.id.goto_hour) + 60000L * getSelected(R.id.goto_minute)
                        + 1000L * getSelected(R.id.goto_second);
                resultTime = clampToBook(time, bookDuration);
                dismiss();
            }
        });
        findViewById(R.id.goto_chapter_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                int index = getSelected(R.id.goto_chapter);
                if (index >= 0 && index < chapters.size()) {
                    resultChapter = chapters.get(index).getPlayIndex();
                }
                dismiss();
            }
        });
    }

    /**
     * Sets the data for one showing: the current position, the book's length and its chapters. The
     * time opens at the position and the chapter list at the chapter that holds it; no result is
     * set until a button is pressed.
     */
    public void setData(Duration position, Duration bookDuration, List<Chapter> chapters) {
        resultChapter = null;
        resultTime = null;
        this.bookDuration = bookDuration;
        this.chapters = chapters;

        fill(R.id.goto_hour, new NumericWheelAdapter(0, bookDuration.getCompleteHours()), position.getCompleteHours());
        fill(R.id.goto_minute, new NumericWheelAdapter(0, 59), position.getCompleteMinutes());
        fill(R.id.goto_second, new NumericWheelAdapter(0, 59), position.getCompleteSeconds());

        // Labelled as the player labels its current chapter, for example "3/5: Name".
        String[] labels = new String[chapters.size()];
        int current = 0;
        for (int i = 0; i < labels.length; i++) {
            Chapter chapter = chapters.get(i);
            String suffix = GeneralUtilities.hasDataNonNullString(chapter.getName()) ?
                    ": " + chapter.getChapterNameToDisplay(true) : "";
            labels[i] = String.format(getContext().getString(R.string.chapter_format), i + 1, labels.length, suffix);
            if (chapter.getPlayOffset().isBeforeOrEqual(position)) {
                current = i;
            }
        }
        fill(R.id.goto_chapter, new ArrayWheelAdapter<String>(labels), current);
    }

    /**
     * A time past the book's end becomes its last millisecond, which still lies in the last chapter.
     */
    static long clampToBook(long time, Duration bookDuration) {
        return bookDuration != null && time >= bookDuration.getMillis() ? Math.max(0L, bookDuration.getMillis() - 1) : time;
    }

    private void fill(int id, WheelAdapter adapter, int selected) {
        View view = findViewById(id);
        if (view instanceof WheelView) {
            ((WheelView) view).setAdapter(adapter);
            ((WheelView) view).setCurrentItem(selected);
        } else {
            ArrayAdapter<String> items = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
            for (int i = 0; i < adapter.getItemsCount(); i++) {
                items.add(adapter.getItem(i));
            }
            items.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            ((Spinner) view).setAdapter(items);
            ((Spinner) view).setSelection(selected);
        }
    }

    private int getSelected(int id) {
        View view = findViewById(id);
        return view instanceof WheelView ? ((WheelView) view).getCurrentItem() : ((Spinner) view).getSelectedItemPosition();
    }

    /**
     * @return the key of the chosen chapter, or null
     */
    public Integer getResultChapter() {
        return resultChapter;
    }

    /**
     * @return the chosen time in milliseconds, or null
     */
    public Long getResultTime() {
        return resultTime;
    }
}
