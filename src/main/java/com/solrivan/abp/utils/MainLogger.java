package com.solrivan.abp.utils;

import android.util.Log;

import com.solrivan.abp.trial.AudioBookPlayer;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * A static facade for the logger that is used by the applications. This is particularly useful to
 * avoid crashes in the application if something goes wrong in the logging.
 * The application should never crash because of logging issues.
 */
public class MainLogger {

	/**
	 * The logger used to do the logging
	 */
	private static SolrivanLogger logger = new TestLogger();

	/**
	 * Wraps the call to {@link SolrivanLogger#info(String, Object...)}
	 * 
	 * @param message the message to be logged
	 * @param args message parameters
	 */
	public static void info(String message, Object... args) {
		// Every wrapper catches Throwable and falls back to the platform log, so a failing logger
		// never throws into application code.
		try {
			logger.info(message, args);
		} catch (Throwable t) {
			Log.w(AudioBookPlayer.class.getSimpleName(), "Error while trying to log: " + t, t);
		}
	}
	
	/**
	 * Wraps the call to {@link SolrivanLogger#throwable(Throwable, String, Object...)}
	 * 
	 * @param e the exception to log
	 * @param message the message to be logged
	 * @param args message parameters
	 */
	public static void throwable(Throwable e, String message, Object... args) {
		try {
			logger.throwable(e, message, args);
		} catch (Throwable t) {
			Log.w(AudioBookPlayer.class.getSimpleName(), "Error while trying to log: " + t, t);
		}
	}
	
	/**
	 * Wraps the call to {@link SolrivanLogger#debug(String, Object...)}
	 * 
	 * @param message the message to be logged
	 * @param args message parameters
	 */
	public static void debug(String message, Object... args) {
		try {
			logger.debug(message, args);
		} catch (Throwable t) {
			Log.w(AudioBookPlayer.class.getSimpleName(), "Error while trying to log: " + t, t);
		}
	}
	
	/**
	 * Wraps the call to {@link SolrivanLogger#verbose(String, Object...)}
	 * 
	 * @param message the message to be logged
	 * @param args message parameters
	 */
	public static void verbose(String message, Object... args) {
		try {
			// Only this level checks for a null logger and skips output unless file printing is
			// on. The other levels call straight through, and a null logger then surfaces as a
			// caught exception written to the platform log.
			if (logger != null && logger.isPrintToFile()) {
				logger.verbose(message, args);
			}
		} catch (Throwable t) {
			Log.w(AudioBookPlayer.class.getSimpleName(), "Error while trying to log: " + t, t);
		}
	}
	
	/**
	 * Wraps the call to {@link SolrivanLogger#warn(String, Object...)}
	 * 
	 * @param message the message to be logged
	 * @param args message parameters
	 */
	public static void warn(String message, Object... args) {
		try {
			logger.warn(message, args);
		} catch (Throwable t) {
			Log.w(AudioBookPlayer.class.getSimpleName(), "Error while trying to log: " + t, t);
		}
	}

	/**
	 * @return the logger
	 */
	public static SolrivanLogger getLogger() {
		return logger;
	}
	
	/**
	 * @param logger the logger to set
	 */
	public static void setLogger(SolrivanLogger logger) {
		MainLogger.logger = logger;
	}

	/**
	 * A handler to capture all java.util.logging messages so that we can 
	 * forward them to our output logger
	 */
	public static class LoggingHandler extends Handler {

		/**
		 * Nothing is owned or buffered here, because messages are passed straight to MainLogger.
		 */
		@Override
		public void close() {
			// intentionally blank
		}

		@Override
		public void flush() {
			// intentionally blank
		}

		@Override
		public void publish(LogRecord record) {
			// Every java.util.logging level is forwarded at debug level, with the original level
			// name kept in the text.
			String msg = String.format("External Message from %s [%s]: %s", 
					record.getLoggerName(), record.getLevel().getName(), record.getMessage());
			
			MainLogger.debug(msg);
		}
		
	}
}
