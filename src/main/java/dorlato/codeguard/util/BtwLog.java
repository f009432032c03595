/*
 * Wraps android.util.Log so every message goes under Const.TAG and is dropped unless DEBUG is
 * true; each level has a plain form and one that also logs an exception.
 */
package dorlato.codeguard.util;

import android.util.Log;

public class BtwLog {

	/**
	 * Public and mutable, so any caller can switch all logging on or off at runtime; other classes
	 * also read it before printing stack traces.
	 */
	public static boolean DEBUG = false;

	public static void i(String message) {
		if (DEBUG) Log.i(Const.TAG, message);
	}

	public static void d(String message) {
		if (DEBUG) Log.d(Const.TAG, message);
	}

	public static void w(String message) {
		if (DEBUG) Log.w(Const.TAG, message);
	}

	public static void e(String message) {
		if (DEBUG) Log.e(Const.TAG, message);
	}

	public static void i(String message, Exception e) {
		if (DEBUG) Log.i(Const.TAG, message, e);
	}

	public static void d(String message, Exception e) {
		if (DEBUG) Log.d(Const.TAG, message, e);
	}

	public static void w(String message, Exception e) {
		if (DEBUG) Log.w(Const.TAG, message, e);
	}

	public static void e(String message, Exception e) {
		if (DEBUG) Log.e(Const.TAG, message, e);
	}

}
