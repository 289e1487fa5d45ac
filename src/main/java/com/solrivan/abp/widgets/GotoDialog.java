package com.solrivan.abp.widgets;

import android.app.Dialog;
import android.content.Context;

import com.solrivan.abp.ds.Chapter;
import com.solrivan.abp.ds.Duration;

import java.util.List;

/**
 * Lets the user go to a time in the book or to a chapter. After it is dismissed, getResultChapter or
 * getResultTime tells what was chosen; both are null when nothing was.
 */
public class GotoDialog extends Dialog {
    private boolean useSpinners = false;
    private boolean configurationChanged = false;
    private Integer resultChapter = null;
    private Long resultTime = null;

    public GotoDialog(Context context) {
        super(context);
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
     * Builds the dialog's content in the current mode (wheels or spinners).
     */
    public void createDialogData() {
    }

    /**
     * Sets the data for one showing: the current position, the book's length and its chapters.
     */
    public void setData(Duration position, Duration bookDuration, List<Chapter> chapters) {
        resultChapter = null;
        resultTime = null;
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
