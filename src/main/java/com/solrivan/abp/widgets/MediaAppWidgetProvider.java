package com.solrivan.abp.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.MediaPlayerService;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

/**
 * The home-screen widget: the book's title and artist, play / pause and a configurable left button.
 * The widget holds no state of its own: it shows what the player service tells it.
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
     * Shows the initial text, then asks a running player service to fill the widgets in. The
     * request is a broadcast that only the service's registered receiver gets, so it does not start
     * the service.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, null, false, false));

        Intent updateIntent = new Intent(MediaPlayerService.SERVICE_COMMAND);
        updateIntent.putExtra(MediaPlayerService.COMMAND_NAME, "widgetUpdate");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Called by the service when its state changes; updates every widget placed on the home screen.
     */
    public void notifyChange(MediaPlayerService service, String what, boolean hasBook, boolean isPlaying) {
        int[] appWidgetIds = getAppWidgetIds(service);
        if (appWidgetIds.length > 0) {
            MainLogger.debug("Widget: updating on %s, has book is %s, playing is %s", what, hasBook, isPlaying);
            performUpdate(service, appWidgetIds, hasBook, isPlaying);
        }
    }

    /**
     * Updates the given widgets, or all of them when the ids are null, from the service's state.
     */
    public void performUpdate(MediaPlayerService service, int[] appWidgetIds, boolean hasBook, boolean isPlaying) {
        AppWidgetManager.getInstance(service).updateAppWidget(appWidgetIds != null ? appWidgetIds : getAppWidgetIds(service),
                buildViews(service, service, hasBook, isPlaying));
    }

    private int[] getAppWidgetIds(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
        return appWidgetIds != null ? appWidgetIds : new int[0];
    }

    /**
     * Builds the widget's views. With no book, or no service to ask, the title shows the initial
     * text and the artist is empty.
     */
    private RemoteViews buildViews(Context context, MediaPlayerService service, boolean hasBook, boolean isPlaying) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.abp_widget);
        if (hasBook && service != null) {
            views.setTextViewText(R.id.widget_title, service.getTitle());
            views.setTextViewText(R.id.widget_artist, service.getAuthor());
        } else {
            views.setTextViewText(R.id.widget_title, context.getText(R.string.widget_initial_text));
            views.setTextViewText(R.id.widget_artist, "");
        }
        views.setImageViewResource(R.id.widget_control_play_pause,
                isPlaying ? R.drawable.selector_pause_widget : R.drawable.selector_play_widget);
        views.setOnClickPendingIntent(R.id.widget_control_play_pause,
                serviceIntent(context, Configuration.HeadsetAction.TOGGLE_PAUSE_PLAY));

        Configuration.HeadsetAction leftButton = (service != null ? service.getConfiguration()
                : Repository.getConfiguration()).getWidgetLeftButton();
        int leftButtonImage = getLeftButtonImage(leftButton);
        int leftVisibility = leftButtonImage != 0 ? View.VISIBLE : View.GONE;
        views.setViewVisibility(R.id.widget_control_ssb, leftVisibility);
        views.setViewVisibility(R.id.left_divider, leftVisibility);
        if (leftButtonImage != 0) {
            views.setImageViewResource(R.id.widget_control_ssb, leftButtonImage);
            views.setOnClickPendingIntent(R.id.widget_control_ssb, serviceIntent(context, leftButton));
        }

        Intent openApp = new Intent(context, AudioBookPlayer.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        views.setOnClickPendingIntent(R.id.widget_mid_section, PendingIntent.getActivity(context, 0, openApp, 0));
        return views;
    }

    /**
     * A start command for the service with the action's intent event and command. When the app is
     * not running, the service opens the app instead of acting.
     */
    private static PendingIntent serviceIntent(Context context, Configuration.HeadsetAction action) {
        Intent intent = new Intent(context, MediaPlayerService.class);
        intent.setAction(action.getIntentEvent());
        intent.putExtra(MediaPlayerService.COMMAND_NAME, action.getCommand());
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /**
     * The image of the configured left button, or 0 when the button is disabled.
     */
    private static int getLeftButtonImage(Configuration.HeadsetAction action) {
        switch (action) {
            case PAUSE:
                return R.drawable.selector_pause_widget;
            case TOGGLE_PAUSE_PLAY:
                return R.drawable.selector_play_widget;
            case NEXT:
                return R.drawable.selector_next_widget;
            case PREVIOUS:
                return R.drawable.selector_prev_widget;
            case BACK:
                return R.drawable.selector_back_small_widget;
            case FORWARD:
                return R.drawable.selector_forward_small_widget;
            case BOOKMARK:
                return R.drawable.selector_bookmark_button;
            default:
                return 0;
        }
    }
}
