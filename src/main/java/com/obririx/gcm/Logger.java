/*
 * Keeps a log tag and a debug flag in static fields set through setLogTag and setDebugMode. The
 * level methods v, d, i, w and e take a message and return 0. getInfo formats a caller prefix from
 * the current stack trace.
 */
package com.obririx.gcm;

import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

public class Logger {

	private static String LOG_TAG_KEY = "Unity";
	
	private static boolean DEBUG_MODE = false;

	public static void setDebugMode(boolean mode) {
		DEBUG_MODE = mode;
	}

	public static void setLogTag(String tag) {
		LOG_TAG_KEY = tag;
	}

	public static int v(String message) {
		return 0;
	}

	public static int d(String message) {
		return 0;
	}

	public static int i(String message) {
		return 0;
	}

	public static int w(String message) {
		return 0;
	}

	public static int e(String message) {
		return 0;
	}

	static void exception(Exception e) {
	}

	private static String getInfo() {
		// Takes the stack element at index 4 of the current thread's trace.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
		String file = ste.getFileName();
		// Splits on runs of dots and keeps the first piece, so Plugin.java gives a result shaped
		// like HH:mm:ss [Plugin]register(line).
		Pattern p = Pattern.compile("[\\.]+");
		String[] items = p.split(file);
		file = items[0];

		String method = ste.getMethodName();
		int line = ste.getLineNumber();

		long time = System.currentTimeMillis();
		Date date = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

		return sdf.format(date) + " [" + file + "]" + method + "(" + line + ") ";
	}
}
