/*
 * A static logging facade whose level methods (v, d, i, w, e) take a message and return 0, and
 * whose exception hook takes an exception and returns. setDebugMode and setLogTag store a flag and
 * a tag in static fields, so one value is shared by every caller in the process. getInfo builds a
 * prefix from the current time and a caller's stack frame.
 */
package com.obririx.indicator;

import java.util.Date;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

//-----------------------------------------------------------------------------
// Logger Class
//-----------------------------------------------------------------------------
public class Logger
{
	//-------------------------------------------------------------------------
	// Members
	//-------------------------------------------------------------------------
	private static boolean DEBUG_MODE = false;
	/**
	 * Holds "Unity" until setLogTag replaces it, and the last value set wins for all callers.
	 */
	private static String LOG_TAG_KEY = "Unity";

	//-------------------------------------------------------------------------
	// Static Properties
	//-------------------------------------------------------------------------
	public static void setDebugMode(boolean value){
		DEBUG_MODE = value;
	}
	
	public static void setLogTag(String value){
		LOG_TAG_KEY = value;
	}
	
	//-------------------------------------------------------------------------
	// Method
	//-------------------------------------------------------------------------
	// Logging information
	private static String getInfo(){
		// Index 4 skips the frames of getStackTrace, getInfo and the methods between them, so it
		// picks the caller some levels up; the file name is cut at its first dot, so "Plugin.java"
		// becomes "Plugin".
		StackTraceElement element = Thread.currentThread().getStackTrace()[4];
		String tag = Pattern.compile("[\\.]+").split(element.getFileName())[0];
		String func = element.getMethodName();
		int line = element.getLineNumber();
		long time = System.currentTimeMillis();
		Date date = new Date(time);
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		
		return format.format(date) + " [" + tag + "]" + func + "(" + line + ") ";
	}

	//-------------------------------------------------------------------------
	// Method
	//-------------------------------------------------------------------------
	// Logging is disabled in this build; every call is a no-op
	public static int v(String msg){ return 0; }
	public static int d(String msg){ return 0; }
	public static int i(String msg){ return 0; }
	public static int w(String msg){ return 0; }
	public static int e(String msg){ return 0; }
	
	/**
	 * Package-private, so only classes in this package can call it.
	 */
	static void exception(Exception e){ }

}
