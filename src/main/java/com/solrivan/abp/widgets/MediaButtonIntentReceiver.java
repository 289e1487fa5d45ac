package com.solrivan.abp.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.trial.MediaPlayerService;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

/**
 * Receives the headset and media buttons and, while the "Headset buttons" setting is on, sends the
 * configured action to the player service.
 * The manifest declares it for the system's media button events, and
 * {@link MediaPlayerService} also registers an instance with a high priority.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
    /**
     * Buttons are ignored while the app is not running.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        MediaButtonIntentReceiver.enabled = enabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!enabled || !Repository.getConfiguration().isEnableHeadset()
                || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press arrives as a down and an up event, and holding a key repeats the down event:
        // only the first down event acts.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
            return;
        }
        Configuration.HeadsetAction action = getAction(Repository.getConfiguration(), event.getKeyCode());
        MainLogger.debug("Media button %d pressed, action is %s", event.getKeyCode(), action);
        if (action == null || action == Configuration.HeadsetAction.DISABLED) {
            return;
        }
        Intent command = new Intent(context, MediaPlayerService.class);
        command.setAction(action.getIntentEvent());
        command.putExtra(MediaPlayerService.COMMAND_NAME, action.getCommand());
        context.startService(command);
        // The press is handled here, so receivers of lower priority do not get it too.
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }

    /**
     * Returns the configured action of a key, or null for a key that is not a media button.
     */
    private static Configuration.HeadsetAction getAction(Configuration configuration, int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return configuration.getHeadsetHook();
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return configuration.getHeadsetPlayPause();
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return configuration.getHeadsetStop();
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return configuration.getHeadsetNext();
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return configuration.getHeadsetPrev();
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return configuration.getHeadsetRewind();
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return configuration.getHeadsetFastForward();
            default:
                return null;
        }
    }
}
