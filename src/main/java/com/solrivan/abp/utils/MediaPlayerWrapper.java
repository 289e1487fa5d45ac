/*
 * Wraps one of two player backends, the aocate MediaPlayer or android.media.MediaPlayer, chosen by
 * the constructor, and routes each operation to whichever field is non-null via isAocate and
 * isAndroid. Methods prefixed safe catch Exception and pass it to reportException, which throttles
 * logging with static counters shared by all wrapper instances. setDataSource, setAudioStreamType
 * and prepare have no catch, so their exceptions reach the caller. prepare stamps lastPrepare, and
 * isRealOnComplete uses it to drop callbacks that arrive within two seconds of preparing while the
 * position is still under five seconds. setListeners adapts each backend's callbacks to the
 * wrapper listener interfaces, passing the wrapper itself rather than the raw player.
 */
package com.solrivan.abp.utils;

import android.content.Context;

import com.aocate.media.MediaPlayer;

import java.io.IOException;

/**
 * Utility class to:
 *  a) Allow supporting one of the two different type of MediaPlayer used (aocate or android).
 *  b) Report any exception thrown and prevent them from impacting the app.
 */
public class MediaPlayerWrapper {
	/**
	 * Receives the wrapper rather than the underlying player, so listeners work the same on either
	 * backend.
	 */
	public interface WrapperOnCompletionListener {
		void onCompletion(MediaPlayerWrapper player);
	}
	
	public interface WrapperOnSeekCompleteListener {
	    void onSeekComplete(MediaPlayerWrapper player);
	}
	
	/**
	 * Failure counter shared by all wrapper instances, separate from the one in
	 * MediaPlayerActions.
	 */
	private static int exceptionCount = 0;
	private static long lastException = System.currentTimeMillis();
	
	/**
	 * Epoch milliseconds of the last prepare call; while it is 0 the gap in isRealOnComplete is
	 * huge, so every callback is accepted.
	 */
	private long lastPrepare = 0L;
	
	private MediaPlayer aocatePlayer = null;
	private android.media.MediaPlayer androidPlayer = null;
	private final Context context;
	
	
	/**
	 * Android-backed wrapper; aocatePlayer stays null, so isAocate is false.
	 */
	public MediaPlayerWrapper(android.media.MediaPlayer androidPlayer, Context context) {
	    this.androidPlayer = androidPlayer;
	    this.context = context;
	}
	
	public MediaPlayerWrapper(MediaPlayer aocatePlayer, Context context) {
	    this.aocatePlayer = aocatePlayer;
	    this.androidPlayer = null;
	    this.context = context;
	}

	public boolean safeIsPlaying() {
		try {
		    // If neither backend is set, control falls through to the false default.
		    if      (isAocate()) return aocatePlayer.isPlaying();
		    else if (isAndroid()) return androidPlayer.isPlaying();
		} catch (Exception e) {
			reportException(e, "isPlaying");
		}
		
		return false;
	}
	
	public void safeSetSpeed(double playerSpeed) {
		try {
			// Speed is only applied on the aocate backend; on the android backend this call does
			// nothing.
			if (isAocate()) {
			    float speed = (float) playerSpeed;
                aocatePlayer.setPlaybackSpeed(speed);
            }
		} catch (Exception e) {
			reportException(e, "setPlaybackSpeed"); 
		}
	}
	
	public double safeGetSpeed() {
		try {
			// The android backend always reports normal speed 1.0.
			if (isAocate()) return aocatePlayer.getCurrentSpeedMultiplier();
		} catch (Exception e) {
			reportException(e, "getPlaybackSpeed"); 
		}
		return 1.0;
	}

	public int safeGetCurrentPosition() {
		try {
		    if      (isAocate()) return aocatePlayer.getCurrentPosition();
            else if (isAndroid()) return androidPlayer.getCurrentPosition();
		} catch (Exception e) {
			reportException(e, "getCurrentPosition"); 
		}
		return 0;
	}
	
	public void safePlay() {
		try {
			if (isAocate()) {
			    obtainAocateLock("play");
			    aocatePlayer.start();
			} else if (isAndroid()) {
			    androidPlayer.start();
			}
		} catch (Exception e) {
			reportException(e, "start"); 
		}
	}

	public void safeStopAndReset() {
		try {
		    // stop is only called while playing; safeReset then runs and catches its own
		    // exceptions, but a throwing stop skips it.
		    if (safeIsPlaying()) {
		        if (isAocate()) {
		            aocatePlayer.stop();
		            releaseAocateLock("stop");
		        } else if (isAndroid()) {
		            androidPlayer.stop();
		        }
		    }
			safeReset();
		} catch (Exception e) {
			reportException(e, "stop/reset"); 
		}
	}
	
	public void safeReset() {
			try {
				if (isAocate()) {
				    aocatePlayer.reset();
				    releaseAocateLock("reset");
				} else if (isAndroid()) {
				    androidPlayer.reset();
				}
			} catch (Exception e) {
				reportException(e, "reset");
			}
	}
	
	public void safePause() {
		try {
		    if (isAocate()) {
		        aocatePlayer.pause();
		        releaseAocateLock("pause");
		    } else if (isAndroid()) {
		        androidPlayer.pause();
		    }
		} catch (Exception e) {
			reportException(e, "pause"); 
		}
	}

	
	public void safeSeekTo(int position) {
		try {
		    if      (isAocate()) aocatePlayer.seekTo(position);
            else if (isAndroid()) androidPlayer.seekTo(position);
		} catch (Exception e) {
			reportException(e, "seekTo"); 
		}
	}
	
	public void safeCleanup() {
			// Reset runs first in its own try, so release is still attempted when reset fails.
			safeReset();
			
    		try {
    		    if (isAocate()) {
    		        aocatePlayer.release();
    		        releaseAocateLock("release");
    		    } else if (isAndroid()) {
    		        androidPlayer.release();
    		    }
    		} catch (Exception e) {
    			reportException(e, "release");
    		}
	}
	
	public void setListeners(final WrapperOnCompletionListener completeListener, final WrapperOnSeekCompleteListener seekListener) {
	    try {
	        if (isAocate()) {
    	        aocatePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer player) {
                        releaseAocateLock("completion");
                        completeListener.onCompletion(MediaPlayerWrapper.this);
                    }
                });
    	        aocatePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer player, int what, int extra) {
                        MainLogger.debug("Received error from aocate. Information is: %d/%d", what, extra);
                        return false;
                    }
                });
    	        aocatePlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer player) {
                        // On the aocate backend the timing filter guards seek completion, while
                        // completion goes straight through.
                        if (MediaPlayerWrapper.this.isRealOnComplete()) {
                            seekListener.onSeekComplete(MediaPlayerWrapper.this);
                        }
                    }
                });
	        } else if (isAndroid()) {
	            androidPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(android.media.MediaPlayer player) {
                        // On the android backend the filter guards completion instead, and seek
                        // completion goes straight through.
                        if (MediaPlayerWrapper.this.isRealOnComplete()) {
                            completeListener.onCompletion(MediaPlayerWrapper.this);
                        }
                    }
                });
	            androidPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(android.media.MediaPlayer player, int what, int extra) {
                        MainLogger.warn("Received error from aocate. Information is: %d/%d", what, extra);
                        // Returning false tells the Android player the error was not handled,
                        // which per the platform API makes it invoke the completion listener, and
                        // that call then passes through isRealOnComplete.
                        return false;
                    }
                });
	            androidPlayer.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(android.media.MediaPlayer player) {
                        seekListener.onSeekComplete(MediaPlayerWrapper.this);
                    }
                });
	        }
		} catch (Exception e) {
			reportException(e, "setListeners"); 
		}
	}
	
	/**
	 * Trace: prepare at t=10000 and a callback at t=11500 give a diff of 1500, under 2000. A
	 * position of 3000 ms, under 5000, returns false and the callback is dropped; a position of
	 * 7000 returns true. Any callback 2000 ms or more after prepare is accepted without reading
	 * the position.
	 */
	private boolean isRealOnComplete() {
	    long now = System.currentTimeMillis();
        long diff = now - lastPrepare;
        MainLogger.debug("Received onCompletion call, verifying it. Now is %d, last prepare is at %d, diff is %d", now, lastPrepare, diff);
        if (diff < 2000L) {
            int position = safeGetCurrentPosition();
            MainLogger.debug("Suspicious onCompletion, checking timestamp (%d)", position);
            if (position < 5 * 1000) {
                MainLogger.warn("False-positive onCompletion, arrived after %d ms with position %d - onCompletion will be ignored", diff, position);
                return false;
            }
        }
	    
        return true;
	}
	
	private void reportException(Exception e, String action) {
		long now = System.currentTimeMillis();
		long diff = now - lastException;
		lastException = now;
		// Same throttle as MediaPlayerActions: the count resets after more than ten minutes since
		// the previous failure. Failures 1 to 9 log with stack trace, 10 to 99 log one verbose
		// line, and later ones are silent.
		if (diff > 1000L * 60L * 10L) exceptionCount = 0;
		exceptionCount++;
		
		if (exceptionCount < 10) {
			MainLogger.throwable(e, "Error calling mediaPlayer. " + action + ": " + e, e);
		} else if (exceptionCount < 100) {
			MainLogger.verbose("(Repeated) Error calling mediaPlayer. " + action + ": " + e); // Don't provide stacktrace
		}
	}
	
	public boolean isAndroid() {
	    return this.androidPlayer != null;
	}
	
	public boolean isAocate() {
	    return this.aocatePlayer != null;
	}
	
    public boolean isPlaySpeedSupported() {
        try {
            // Speed control is reported as supported only on the aocate backend, and there only
            // when isPrestoLibraryInstalled returns true.
            if (isAocate()) return aocatePlayer.isPrestoLibraryInstalled();
        } catch (Exception e) {
            reportException(e, "isPlaySpeedSupported");
        }
        
        return false;
    }

    public void setDataSource(String path) throws IOException {
        if      (isAocate()) aocatePlayer.setDataSource(path);
        else if (isAndroid()) androidPlayer.setDataSource(path);
    }

    public void setAudioStreamType(int audioStream) {
        if      (isAocate()) aocatePlayer.setAudioStreamType(audioStream);
        else if (isAndroid()) androidPlayer.setAudioStreamType(audioStream);
    }

    public void prepare() throws IOException {
        // The timestamp is taken before preparing, so the two-second window in isRealOnComplete
        // includes the prepare time itself.
        lastPrepare = System.currentTimeMillis();
        if (isAocate()) {
            MainLogger.debug("Preparing aocate player, timestamp is %d", lastPrepare);
            obtainAocateLock("prepare");
            aocatePlayer.prepare();
        } else if (isAndroid()) {
            MainLogger.debug("Preparing android player, timestamp is %d", lastPrepare);
            androidPlayer.prepare();
        }
    }

    public void safeSetVolume(float volume) {
        try {
            // Clamps to the range 0 to 1 and applies the same level to both channels; for example
            // 1.3 becomes 1.0 and -0.2 becomes 0.
            if (volume < 0f) volume = 0f;
            else if (volume > 1.0) volume = 1.0f;
            if (isAocate()) aocatePlayer.setVolume(volume, volume);
            else androidPlayer.setVolume(volume, volume);
        } catch (Exception e) {
            reportException(e, "setVolume");
        }
    }
    
    private void releaseAocateLock(String caller) {
        if (isAocate()) {
        }
        
        MainLogger.debug("Skipping release aocate lock");
    }
    
    private void obtainAocateLock(String caller) {
        if (isAocate()) {
        }
        
        MainLogger.debug("Skipping obtain aocate lock");
    }

}
