/*
 * Static helpers that run one call on a MediaPlayer only when the player is non-null, catch any
 * Exception it throws and hand it to reportException, returning a neutral default (false, speed
 * 1.0, position 0) when the call cannot be made. All helpers share two static counters, so log
 * throttling is global across every player rather than per player. Failures 1 to 9 log a warning
 * with stack trace, 10 to 99 log a short verbose line, and later ones are dropped until a gap of
 * more than ten minutes since the previous failure resets the count.
 */
package com.solrivan.abp.utils;

import com.aocate.media.MediaPlayer;

/**
 * Null-safe helpers around MediaPlayer calls that report exceptions instead of throwing them.
 */
public class MediaPlayerActions {
	/**
	 * Failures counted since the last reset, shared by every helper and every player.
	 */
	private static int exceptionCount = 0;
	private static long lastException = System.currentTimeMillis();
	
	public static boolean safeIsPlaying(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.isPlaying();
			} catch (Exception e) {
				reportException(e, "isPlaying");
			}
		}
		return false;
	}
	
	public static void safeSetSpeed(MediaPlayer mediaPlayer, double playerSpeed) {
		if (mediaPlayer != null) {
			// The player API takes a float, so the double speed is narrowed here.
			float speed = (float) playerSpeed;
			try {
				mediaPlayer.setPlaybackSpeed(speed);
			} catch (Exception e) {
				reportException(e, "setPlaybackSpeed"); 
			}
		}
	}
	
	public static double safeGetSpeed(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.getCurrentSpeedMultiplier();
			} catch (Exception e) {
				reportException(e, "getPlaybackSpeed"); 
			}
		}
		// 1.0 is normal speed, reported when there is no player or the query failed.
		return 1.0;
	}

	public static int safeGetCurrentPosition(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
				return mediaPlayer.getCurrentPosition();
			} catch (Exception e) {
				reportException(e, "getCurrentPosition"); 
			}
		}
		return 0;
	}
	
	public static void safePlay(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.start();
			} catch (Exception e) {
				reportException(e, "start"); 
			}
		}
	}

	public static void safeStopAndReset(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
			    // A failing state query counts as not playing, so reset still runs; if stop itself
			    // throws, reset is skipped because both share one try.
			    if (safeIsPlaying(mediaPlayer)) {
			        mediaPlayer.stop();
			    }
				mediaPlayer.reset();
			} catch (Exception e) {
				reportException(e, "stop/reset"); 
			}
		}
	}
	
	public static void safeReset(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
    		try {
    			mediaPlayer.reset();
    		} catch (Exception e) {
    			reportException(e, "reset"); 
    		}
		}
	}
	
	public static void safePause(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
				reportException(e, "pause"); 
			}
		}
	}

	
	public static void safeSeekTo(MediaPlayer mediaPlayer, int position) {
		if (mediaPlayer != null) {
			try {
			    mediaPlayer.seekTo(position);
			} catch (Exception e) {
				reportException(e, "seekTo"); 
			}
		}
	}
	
	public static void safeCleanup(MediaPlayer mediaPlayer) {
		if (mediaPlayer != null) {
			try {
			    // reset and release share one try, so a failing reset also skips release.
			    mediaPlayer.reset();
			    mediaPlayer.release();
			} catch (Exception e) {
				reportException(e, "reset/release"); 
			}
		}
	}
	
	private static void reportException(Exception e, String action) {
		long now = System.currentTimeMillis();
		// The gap is measured from the previous failure, so failures arriving every five minutes
		// never reset the count and go silent from the 100th onward.
		long diff = now - lastException;
		lastException = now;
		if (diff > 1000L * 60L * 10L) exceptionCount = 0;
		exceptionCount++;
		
		if (exceptionCount < 10) {
			MainLogger.warn("Error calling mediaPlayer. " + action + ": " + e, e);
		} else if (exceptionCount < 100) {
			MainLogger.verbose("(Repeated) Error calling mediaPlayer. " + action + ": " + e); // Don't provide stacktrace
		}
	}
}
