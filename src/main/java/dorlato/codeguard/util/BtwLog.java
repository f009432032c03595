package dorlato.codeguard.util;

import android.util.Log;

public class BtwLog {

	public static boolean DEBUG = false;

	public static void i(String message) {
		if (DEBUG) Log.i("CODEUGARD", message);
	}

	public static void d(String message) {
		if (DEBUG) Log.d("CODEUGARD", message);
	}

	public static void w(String message) {
		if (DEBUG) Log.w("CODEUGARD", message);
	}

	public static void e(String message) {
		if (DEBUG) Log.e("CODEUGARD", message);
	}

	public static void i(String message, Exception e) {
		if (DEBUG) Log.i("CODEUGARD", message, e);
	}

	public static void d(String message, Exception e) {
		if (DEBUG) Log.d("CODEUGARD", message, e);
	}

	public static void w(String message, Exception e) {
		if (DEBUG) Log.w("CODEUGARD", message, e);
	}

	public static void e(String message, Exception e) {
		if (DEBUG) Log.e("CODEUGARD", message, e);
	}

}
