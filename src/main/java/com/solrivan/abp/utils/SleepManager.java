/*
 * Runs the sleep timer through messages on the activity's PlayHandler. A delayed GO_TO_SLEEP is
 * posted for the chosen minutes, and a PRE_SLEEP 30 seconds earlier starts a fade: each
 * handlePreSleep lowers the volume one step and posts the next PRE_SLEEP 100 ms later. While a
 * sleep is pending, the accelerometer listener runs so that a shake can restart a timed sleep.
 * reset removes pending sleep messages, clears the flags, stops the sensor and restores full
 * volume, and both start paths call it first, so timers do not stack.
 */
package com.solrivan.abp.utils;

import com.solrivan.abp.trial.AudioBookPlayer;
import com.solrivan.abp.trial.MPSInterface;
import com.solrivan.abp.trial.R;

/**
 * Class to manage the sleep of the application.
 */
public class SleepManager {
	private static final int PRE_SLEEP_TIME = 30000;
	private static final int PRE_SLEEP_STEP = 100;
	
	// Volume drops by an equal amount every pre-sleep step, reaching 0 at the end of the pre-sleep time
	private static final int NUM_STEPS = PRE_SLEEP_TIME / PRE_SLEEP_STEP; 
	/**
	 * 30000 / 100 = 300 steps, so each step lowers the volume by 1/300, about 0.0033.
	 */
	private static final float VOLUME_DECREASE_DELTA = 1f / NUM_STEPS;
	
	// Handler message ids
	private static final int MSG_FLASH_MESSAGE = AudioBookPlayer.FLASH_MESSAGE;
	private static final int MSG_SLEEP = AudioBookPlayer.GO_TO_SLEEP;
	private static final int MSG_PRE_SLEEP = AudioBookPlayer.PRE_SLEEP;
	
	private final AudioBookPlayer activity;
	private final SensorListener sensor;
	
	private boolean aboutToSleep = false;	
	private boolean sleepAtEndOfChapter = false;
	private int sleepTimerMinutes = 0;
	/**
	 * Volume applied by the fade, falling from 1.0 toward 0; reset puts it back to 1.0.
	 */
	private float currentVolume = 1.0f;
	
	public SleepManager(AudioBookPlayer activity) {
		this.activity = activity;
		this.sensor = new SensorListener(activity);
	}
	
	public boolean isAboutToSleep() {
		return aboutToSleep;
	}
	public void setAboutToSleep(boolean aboutToSleep) {
		this.aboutToSleep = aboutToSleep;
	}
	public boolean isSleepAtEndOfChapter() {
		return sleepAtEndOfChapter;
	}
	public void setSleepAtEndOfChapter(boolean sleepAtEndOfChapter) {
		this.sleepAtEndOfChapter = sleepAtEndOfChapter;
	}
	
	public int getSleepTimerMinutes() {
		return sleepTimerMinutes;
	}
	public void setSleepTimerMinutes(int sleepTimerMinutes) {
		this.sleepTimerMinutes = sleepTimerMinutes;
	}

	public void reset() {
	    handler().removeMessages(MSG_SLEEP);
		handler().removeMessages(MSG_PRE_SLEEP);
		
		this.aboutToSleep = false;
		this.sleepAtEndOfChapter = false;
		this.sleepTimerMinutes = 0;
		this.sensor.stopSensor();
		// Pushes volume to the player only if a fade had lowered it.
		if (this.currentVolume < 1.0f) {
		    this.currentVolume = 1.0f;
		    setVolume();
		}
	}

	public void invokeEndOfChapterSleep() {
		MainLogger.debug("Sleeping at end of chapter");
		reset();
		
		this.sensor.startSensor();
		setAboutToSleep(true);
		setSleepAtEndOfChapter(true);
		flashMessage(this.activity.getString(R.string.message_sleep_end_of_chapter));
	}

	public void invokeSleepByMinutes(String choice) {
		try {
			// Takes the leading number of a choice such as "15 minutes"; a choice without a
			// leading integer throws before any timer starts, so the current sleep state is left
			// unchanged and the error is only logged.
			Integer minutes = Integer.valueOf(choice.split(" ")[0]);
			
			startSleepByTime(minutes);
		} catch (Exception e) {
			MainLogger.throwable(e, "Error getting sleep interval: %s", e);
		}
	}
	
	private void flashMessage(String msg) {
		handler().sendMessage(handler().obtainMessage(MSG_FLASH_MESSAGE, msg));
	}

	public void cancelSleep() {
		MainLogger.debug("Sleep canceled");
		reset();
		flashMessage(this.activity.getString(R.string.message_sleep_off));
	}
	
	public void handleDeviceShake() {
		// A shake only restarts a timed sleep; during end-of-chapter sleep or with no timer set,
		// it is ignored.
		if (this.aboutToSleep && !this.sleepAtEndOfChapter && this.sleepTimerMinutes > 0) {
			startSleepByTime(this.sleepTimerMinutes);
		}
	}
	
	private void setVolume() {
		try {
			MainLogger.verbose("Sleep Manager setting volume to %.4f", this.currentVolume);
			MPSInterface mediaPlayer = this.activity.getMediaPlayer();
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(this.currentVolume);
			}
		} catch (Exception e) {
			MainLogger.throwable(e, "Error setting volume: %s", e);
		}
	}

	private void startSleepByTime(int minutes) {
		reset();
		
		// Example: 20 minutes gives 1,200,000 ms, with PRE_SLEEP posted at 1,170,000 ms. A
		// 0-minute choice gives preSleepMs of at most 0, so no fade is scheduled.
		int timeMs = minutes * 60 * 1000;
		String msg = String.format(this.activity.getString(R.string.message_sleep_on), minutes);
		flashMessage(msg);
		handler().sendMessageDelayed(handler().obtainMessage(MSG_SLEEP), timeMs);
		MainLogger.debug("Sleeping in %,d ms", timeMs);
		int preSleepMs = timeMs - PRE_SLEEP_TIME;
		if (preSleepMs > 0)
		    handler().sendMessageDelayed(handler().obtainMessage(MSG_PRE_SLEEP), timeMs - PRE_SLEEP_TIME);
		
		this.sensor.startSensor();
		setAboutToSleep(true);
		setSleepTimerMinutes(minutes);
	}
	
	public void handlePreSleep() {
	    // Holds on the first step while the volume is still 1.0, so the pre-sleep message is
	    // flashed when the fade begins.
	    if (this.currentVolume > 1.0 - VOLUME_DECREASE_DELTA) {
	        MainLogger.debug("Pre sleep with volume %f, flashing pre-sleep message", this.currentVolume);
	        flashMessage(this.activity.getString(R.string.message_pre_sleep)); 
	    }
	    this.currentVolume -= VOLUME_DECREASE_DELTA;
	    // Once the volume reaches 0 it stays there, and steps keep being posted until reset
	    // removes the pending PRE_SLEEP messages.
	    if (this.currentVolume < 0f) this.currentVolume = 0f;
	    setVolume();
	    handler().sendMessageDelayed(handler().obtainMessage(MSG_PRE_SLEEP), PRE_SLEEP_STEP);
	}
	
	private AudioBookPlayer.PlayHandler handler() {
		return this.activity.getHandler();
	}
	
	public void onPause() {
		// Only stop the sensor when the app is paused, so we can reactivate when resuming
		MainLogger.debug("App onPause - stopping sensor");
		this.sensor.stopSensor();
	}
	
	public void onResume() {
		// Uses the same flags as handleDeviceShake, so the sensor comes back only for a pending
		// timed sleep.
		if (this.aboutToSleep && !this.sleepAtEndOfChapter) {
			MainLogger.debug("App onResume - starting sensor");
			this.sensor.startSensor();
		}
	}

	public void shutdown() {
		this.sensor.shutdown();
	}
}
