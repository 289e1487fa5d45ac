/*
 * Console logger: info, debug and verbose go to standard output and warn and throwable go to
 * standard error, each with a level prefix. It reports that it does not print to a file.
 */
package com.solrivan.abp.utils;

public class TestLogger implements SolrivanLogger {

	@Override
	public void info(String s, Object... params) {
		// The message is used as the format string, so a literal '%' in it is read as a format
		// specifier.
		System.out.printf("INFO: " + s + "\n", params);

	}

	@Override
	public void warn(String s, Object... params) {
		System.err.printf("WARN: " + s + "\n", params);
	}

	@Override
	public void throwable(Throwable t, String s, Object... params) {
		// The stack trace is printed before the message line.
		t.printStackTrace();
		System.err.printf("THROWABLE: " + s + "\n", params);
	}

	@Override
	public void debug(String s, Object... params) {
		System.out.printf("DEBUG: " + s + "\n", params);
	}

	@Override
	public void verbose(String s, Object... params) {
		System.out.printf("VERBOSE: " + s + "\n", params);
	}

	@Override
	public boolean isPrintToFile() {
		return false;
	}
}
