/*
 * Relays Android audio focus changes to an AudioEventHandler, logging each one at debug level
 * first. Four codes are forwarded: loss, transient loss, transient loss with ducking, and gain.
 * Each is passed with the focus code as the event code and a null argument, and any other code is
 * only logged. The handler's return value is ignored.
 */
package com.pelmevan.abp.api8;

import android.media.AudioManager;

/**
 * Listens to audio focus changes and redirects them to an {@link AudioEventHandler}
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    private final LogInterface logger;
    private final AudioEventHandler eventHandler;

    /**
     * Constructor
     * @param logger    the logger to use
     * @param eventHandler the event handler to notify
     */
    public AudioFocusListener(LogInterface logger, AudioEventHandler eventHandler) {
        this.logger = logger;
        this.eventHandler = eventHandler;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // The raw AudioManager constant is passed through unchanged, so handlers must compare the
        // event code against those same constants.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                logger.debug("Solrivan AudioFocus: received AUDIOFOCUS_LOSS");
                eventHandler.handleEvent(focusChange, null);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                logger.debug("Solrivan AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                eventHandler.handleEvent(focusChange, null);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                logger.debug("Solrivan AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                eventHandler.handleEvent(focusChange, null);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                logger.debug("Solrivan AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_GAIN");
                eventHandler.handleEvent(focusChange, null);
                break;
            // Codes outside the four handled cases never reach the handler.
            default:
                logger.debug("Solrivan AudioFocus: Unknown audio focus change code");
        }
    }
}
