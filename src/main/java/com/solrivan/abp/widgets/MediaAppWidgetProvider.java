package com.solrivan.abp.widgets;

import android.appwidget.AppWidgetProvider;

import com.solrivan.abp.trial.MediaPlayerService;

/**
 * The home-screen widget: the book's title and artist, play / pause and a configurable left button.
 */
public class MediaAppWidgetProvider extends AppWidgetProvider {
    private static MediaAppWidgetProvider instance;

    public static synchronized MediaAppWidgetProvider getInstance() {
        if (instance == null) {
            instance = new MediaAppWidgetProvider();
        }
        return instance;
    }

    /**
     * Called by the service when its state changes.
     */
    public void notifyChange(MediaPlayerService service, String what, boolean hasBook, boolean isPlaying) {
    }

    /**
     * Updates the given widgets from the service's state.
     */
    public void performUpdate(MediaPlayerService service, int[] appWidgetIds, boolean hasBook, boolean isPlaying) {
    }
}
