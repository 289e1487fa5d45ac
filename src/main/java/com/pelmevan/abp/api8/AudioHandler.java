package com.pelmevan.abp.api8;

import android.media.AudioManager;

/**
 * Requests and releases audio focus (Android 2.2 and above) for the player. Focus changes reach
 * the given {@link AudioEventHandler} through an {@link AudioFocusListener}.
 */
public class AudioHandler {

    private final LogInterface logger;
    private final AudioFocusListener focusListener;

    /**
     * @param eventHandler receives the focus changes, with the AudioManager focus codes
     * @param logger       the logger to use
     */
    public AudioHandler(AudioEventHandler eventHandler, LogInterface logger) {
        this.logger = logger;
        this.focusListener = new AudioFocusListener(logger, eventHandler);
    }

    /**
     * Asks for lasting audio focus on the given stream.
     *
     * @return true when the focus was granted
     */
    public boolean requestFocus(AudioManager audioManager, int streamType) {
        int result = audioManager.requestAudioFocus(focusListener, streamType, AudioManager.AUDIOFOCUS_GAIN);
        logger.debug("Solrivan AudioFocus: request on stream %d returned %d", streamType, result);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Gives the audio focus back.
     */
    public void releaseFocus(AudioManager audioManager) {
        int result = audioManager.abandonAudioFocus(focusListener);
        logger.debug("Solrivan AudioFocus: abandon returned %d", result);
    }
}
