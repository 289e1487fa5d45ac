package com.solrivan.abp.accessibility;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.view.View;

import com.solrivan.abp.conf.Configuration;
import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.R;
import com.solrivan.abp.utils.MainLogger;
import com.solrivan.abp.utils.Repository;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Generic Abstract class for an accessibility click listener
 * Handles voice and text notifications for the 'first click' and 'second click'
 * inheriting class should handle its own ui action
 */

public abstract class AbstractAccessibilityOnClickListener implements View.OnClickListener {

    /**
     * A single pool is shared by every listener, so sample ids in the static maps below are valid
     * for any instance.
     */
    private static SoundPool pool;

    static {
        // Plays at most two sounds at once on the music stream; the last argument is sample-rate
        // quality, where 0 is the default.
        pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Maps a raw resource id to the pool's sample id. Both maps are static and shared, so
     * listeners reusing a resource id overwrite each other's entry.
     */
    private static Map<Integer, Integer> soundMap = new HashMap<>();
    private static Map<Integer, Integer> pressAgainSoundMap = new HashMap<>();
    private final GetViewMode viewModeGetter;
    private final Map<Integer, AccessibilityData> accessibilityData;
    /**
     * Null means no first press is waiting for its confirming second press.
     */
    private Long lastClick = null;
    private final Context context;
    private final AudioBookPlayer.PlayHandler playHandler;
    private boolean soundsPrepared = false;

    /**
     * Constructor
     *
     * @param viewModeGetter   the mode getter
     * @param accessibilityData the data to take sounds and messages form
     * @param context          the context to use to get sounds from
     * @param playHandler      the playHandler for this component
     */
    protected AbstractAccessibilityOnClickListener(GetViewMode viewModeGetter, Map<Integer, AccessibilityData> accessibilityData,
                                                   Context context, AudioBookPlayer.PlayHandler playHandler) {
        // getDescription uses only the runtime class, so calling it here works before subclass
        // fields are set.
        MainLogger.debug("Building accessibility listener (from map) %s", getDescription());
        this.viewModeGetter = viewModeGetter;
        this.accessibilityData = accessibilityData;
        this.context = context;
        this.playHandler = playHandler;
    }

    /**
     * Constructor
     *
     * @param sounds          the sounds that the accessibility listener should play
     * @param pressAgainSounds the sounds that the accessibility listener should play on the 'press again' click
     * @param message         the string resource to send to the play handler
     * @param context         the context to use to get sounds from
     * @param playHandler     the playHandler for this component
     */

    protected AbstractAccessibilityOnClickListener(int[] sounds, int[] pressAgainSounds, int message, Context context, AudioBookPlayer.PlayHandler playHandler) {
        MainLogger.debug("Building accessibility listener (from array) %s", getDescription());
        // Key 0 matches the single-entry lookup in getData.
        this.accessibilityData = Collections.singletonMap(0, new AccessibilityData(sounds, pressAgainSounds, message));
        // Never read here, because getData only consults the mode getter when the map has more
        // than one entry.
        this.viewModeGetter = null;
        this.context = context;
        this.playHandler = playHandler;
    }

    /**
     * Initializes the sound map for the resources in the constructor
     * should be called once
     */
    public void prepareSounds() {
        if (soundsPrepared) {
            MainLogger.debug("Sounds are already prepared for %s, skipping prepare", getDescription());
            return; // do not prepare twice, might cause multiple instances of the same sound to load twice
        }
        MainLogger.info("Preparing sounds for %s", getDescription());
        for (AccessibilityData data : accessibilityData.values()) {
            int[] resourceIds = data.getSounds();
            for (int sound : resourceIds) {
                // Loading is asynchronous, so a click right after preparing may find the sample
                // not yet playable. Priority 1 is the value SoundPool recommends.
                soundMap.put(sound, pool.load(this.context, sound, 1));
            }
            resourceIds = data.getPressAgainSounds();
            for (int sound : resourceIds) {
                pressAgainSoundMap.put(sound, pool.load(this.context, sound, 1));
            }
        }
        soundsPrepared = true;
    }

    public String getDescription() {
        return getClass().getSimpleName();
    }

    /**
     * Take action on click for ui<br/>
     *
     * @param v the clicked view
     */
    @Override
    public void onClick(View v) {
        Configuration conf = Repository.getConfiguration();
        boolean isFirstOfTwo = false;
        if (conf.isRequireDoublePress()) {
            long now = System.currentTimeMillis();
            if (lastClick != null) {
                // A second press within 5000 ms activates the button and clears the pending press.
                // A later one starts over as a new first press. Example: presses at 10000 and
                // 14000 activate; presses at 10000 and 16000 only ask again.
                if (now - lastClick <= 5000L) {
                    lastClick = null;
                } else {
                    lastClick = now;
                    isFirstOfTwo = true;
                }
            } else {
                lastClick = now;
                isFirstOfTwo = true;
            }
        }

        // Any mode not listed here announces nothing, but the click action below still runs.
        switch (conf.getAccessibilityMode()) {
            case VOICE_ONLY:
                playSound(isFirstOfTwo, conf.getVoiceTrack());
                break;
            case TEXT_ONLY:
                sendTextMessage(isFirstOfTwo);
                break;
            case VOICE_AND_TEXT:
                sendTextMessage(isFirstOfTwo);
                playSound(isFirstOfTwo, conf.getVoiceTrack());
                break;
        }

        // With double press off, isFirstOfTwo stays false, so every click runs the action.
        if (!isFirstOfTwo) {
            additionalClickAction(v);
        }
    }

    /**
     * Invoked for the click that should activate the button<br/>
     * For example, in double press mode, the first press of the step forward button plays the 'press again' sounds,<br/>
     * while the second press plays the 'forward' sounds and invokes this method,<br/>
     * which should implement the actual logic of the button (step forward)
     */
    protected abstract void additionalClickAction(View v);

    private AccessibilityData getData() {
        // A single-entry map must use key 0, whatever the view mode. Otherwise the current mode
        // must be a key in the map, or the lookup returns null.
        return accessibilityData.size() == 1
                ? accessibilityData.get(0)
                : accessibilityData.get(viewModeGetter.getMode());
    }

    private void sendTextMessage(boolean isFirstOfTwo) {
        String text = context.getString(getData().getMessage());
        if (isFirstOfTwo) {
            // The 'press again' string is put before the button's own message.
            text = context.getString(R.string.press_again) + text;
        }
        Message msg = playHandler.obtainMessage(AudioBookPlayer.FLASH_MESSAGE, text);
        playHandler.sendMessage(msg);
    }

    /**
     * Synchronized so concurrent clicks don't interleave lookups in the shared maps and pool.
     */
    private synchronized void playSound(boolean isFirstOfTwo, Configuration.VoiceTrack track) {
        int[] actualArray = isFirstOfTwo
                ? getData().getPressAgainSounds()
                : getData().getSounds();
        // Sound arrays are indexed by VoiceTrack ordinal, so element order must follow that enum's
        // declaration order.
        int sound = actualArray[track.ordinal()];
        // Scales the voice volume setting to SoundPool's 0.0–1.0 range. For example, a setting of
        // 7 gives 0.7 on both channels.
        float streamVolume = Repository.getConfiguration().getVoiceVolume()/10f;
        Map<Integer,Integer> actualMap = isFirstOfTwo ? pressAgainSoundMap : soundMap;
        Integer actualSound = actualMap.get(sound);
        if (actualSound == null)
        {
            MainLogger.warn("Not playing indication sound, cannot be found");
        } else
        {
            // Arguments are left and right volume, priority 1, loop 0 (play once) and rate 1.0
            // (normal speed).
            pool.play(actualSound, streamVolume, streamVolume, 1, 0, 1.0f);
        }
    }
}
