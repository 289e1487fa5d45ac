package com.solrivan.abp.utils;

import android.content.Context;
import android.os.PowerManager;

import com.solrivan.abp.trial.R;

/**
 * A class that encapsulates management of the device lock. It allows setting the different
 * available lock prevention modes. It is possible to set the mode to never prevent, or prevent
 * depending on some states (e.g. when an audio file is being played). It also provides
 * utilities to manage transitions of the modes. For example, when device lock is acquired, this
 * manager keeps track of whether it's already acquired or not, so that it won't acquire it more
 * than once or release it more than once.
 *
 */
public class LockManager {

  // Wakelock object that keeps track of the device locking
  private PowerManager.WakeLock wakeLock;

  /**
   * Constructor that obtains the power service and creates the wake lock.
   *
   * @param context the context for this lock manager
   */
  public LockManager(Context context) {
    PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    // SCREEN_DIM_WAKE_LOCK keeps the screen on, possibly dimmed, while held. The app name serves
    // as the lock tag.
    this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, context.getString(R.string.app_name));
    // Not reference counted, so one release frees the lock however many times it was acquired.
    this.wakeLock.setReferenceCounted(false);
  }

  /**
   * Updates the mode of lock prevention according to the given flags and the current configuration
   * settings.
   *
   * @param anyBookLoaded      a flag signalling whether an audio file has been loaded with a media player
   * @param isPlayerStatusPlay a flag signalling whether the current player status is play
   * @param isPluggedOn        a flag signalling whether the device is plugged to a charging/computer source
   */
  public void updateLockMode(boolean anyBookLoaded, boolean isPlayerStatusPlay, boolean isPluggedOn) {
    boolean lockPrevented = false;
    // Each mode is stricter than the last, and CHARGING also needs the device plugged in. Any
    // other mode leaves the lock released.
    switch (Repository.getConfiguration().getLockPreventionMode()) {
      case NEVER:
        lockPrevented = false;
        break;
      case PLAYING:
        lockPrevented = anyBookLoaded && isPlayerStatusPlay;
        break;
      case CHARGING:
        lockPrevented = anyBookLoaded && isPlayerStatusPlay && isPluggedOn;
        break;
      default:
        break;
    }

    acquireOrReleaseLock(lockPrevented);
  }

  /**
   * Acquires or releases the service (power) lock according to the given flag
   *
   * @param preventingLock a flag signaling whether the lock needs to be prevented
   */
  public void acquireOrReleaseLock(boolean preventingLock) {
    try {
      if (preventingLock) {
        if (this.wakeLock.isHeld()) {
          MainLogger.verbose("Device lock already acquired, skipping acquire");
        } else {
          MainLogger.debug("Device lock will be prevented");
          // Acquired without a timeout, so it stays held until a later call releases it.
          this.wakeLock.acquire();
        }
      } else {
        if (this.wakeLock.isHeld()) {
          MainLogger.debug("Releasing device lock");
          this.wakeLock.release();
        } else {
          MainLogger.verbose("No device lock acquired, skipping release");
        }
      }
    } catch (Exception e) {
      // Failures are only logged, so callers never see an exception from here.
      MainLogger.throwable(e, "Failed to set lock prevention mode to %s", preventingLock);
    }
  }

}
