package com.solrivan.abp.phone;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.solrivan.abp.trial.MediaPlayerService;
import com.solrivan.abp.utils.MainLogger;

/**
 * Phone listener that listens to a phone being answered and notifies the main media
 * player to pause when that happens. Also resumes play (KIND OF) after that, when the
 * phone call is over.
 */
public class PhoneListener extends PhoneStateListener {
    /**
     * Set once here and never replaced; every call-state change is forwarded to this service.
     */
    private final MediaPlayerService mediaPlayerService;

    public PhoneListener(MediaPlayerService mediaPlayerService) {
        this.mediaPlayerService = mediaPlayerService;
        // The listener registers itself on construction, so creating an instance is enough to
        // start receiving call-state callbacks.
        TelephonyManager teleMgr = (TelephonyManager)mediaPlayerService.getSystemService(Context.TELEPHONY_SERVICE);
        teleMgr.listen(this, LISTEN_CALL_STATE);
        MainLogger.debug("AudioBookPlayer: Listening for phone events (to pause on call received)");
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        MainLogger.debug("AudioBookPlayer: Phone Call state change detected. State is %d", state);
        // Any non-idle state, ringing or in a call, pauses playback. Only a return to idle asks
        // the service to resume.
        if (state != TelephonyManager.CALL_STATE_IDLE) {
            mediaPlayerService.pauseOnOutsideEvent("Phone call");
        }
        else {
            mediaPlayerService.resumeOnOutsideEventOver("Phone call ended");
        }
    }
}
