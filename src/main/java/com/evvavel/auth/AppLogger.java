/*
 * Wraps android.util.Log with a per-instance threshold: each method writes only when the instance
 * level is at or below that method's own level. Without a tag argument, the owner class name is
 * the tag. startTimer should run before logElapsed to measure a real interval. dump walks nested
 * lists and maps recursively, logging each leaf at info level with its depth.
 */
package com.evvavel.auth;

import android.util.Log;

import gun0912.tedimagepicker.BR;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppLogger implements Serializable {

	/**
	 * Ordering runs INFO lowest, then DEBUG, WARN, ERROR; NONE at 9999 passes no check, so it
	 * silences all output.
	 */
	public static int DEBUG = 1;
	public static int WARN = 2;
	public static int ERROR = 3;
	public static int INFO = 0;
	public static int NONE = 9999;

	private Class owner;
	private int level = INFO;
	/**
	 * Stays -1 until startTimer runs, so logElapsed before that measures from -1 ms.
	 */
	private long startTime = -1;

	public AppLogger(Class owner, int level) {
		this.owner = owner;
		this.level = level;
	}

	public void setLevel(int level){this.level = level;}

	/**
	 * Unknown level numbers get an empty string.
	 */
	public static String levelName(int level){
		if (level == NONE) return BR.IIiIiIiIii("");
		else if (level == AppLogger.INFO) return BR.IIiIiIiIii("");
		else if (level == AppLogger.DEBUG) return BR.IIiIiIiIii("");
		else if (level == AppLogger.ERROR) return BR.IIiIiIiIii("");
		else if (level == AppLogger.WARN) return BR.IIiIiIiIii("");
		return "";
	}

	public void startTimer(){
		startTime = System.currentTimeMillis();
	}

	public void logElapsed(String msg){
		// Milliseconds converted to seconds, e.g. 1500 ms gives 1.5.
		double d = (System.currentTimeMillis() - startTime) / 1000.0;
		// Gated at WARN but written with Log.i; INFO, DEBUG and WARN levels emit it.
		if (level <= WARN) Log.i(BR.IIiIiIiIii(""),
				String.format(BR.IIiIiIiIii(""), d, msg)
		);
	}

	public void logError(String tag, String msg){
		// Passes for every level except NONE; a null message is replaced by a fixed string.
		if (level <= ERROR) Log.e(tag, msg==null? BR.IIiIiIiIii(""): msg);
	}
	public void logError(String msg){
		if (level <= ERROR) Log.e(owner.getName(), msg==null? BR.IIiIiIiIii(""): msg);
	}
	public void logError(Throwable ex){
		if (level <= ERROR) Log.e(owner.getName(), "", ex);
	}
	public void logError(String msg, Throwable ex){
		if (level <= ERROR) Log.e(owner.getName(), msg==null? BR.IIiIiIiIii(""): msg, ex);
	}
	public void logError(Object o){
		// o is not null-checked here, so a null o throws NullPointerException when logging is
		// enabled.
		if (level <= ERROR) Log.e(owner.getName(), o.toString());
	}
	public void logError(Object o, Throwable ex){
		if (level <= ERROR) Log.e(owner.getName(), o.toString(), ex);
	}

	public void logDebug(String tag, String msg){
		// Runs only at levels INFO and DEBUG.
		if (level <= DEBUG) Log.d(tag, msg==null? BR.IIiIiIiIii(""):msg);
	}
	public void logDebug(String msg){
		if (level <= DEBUG) Log.d(owner.getName(), msg==null? BR.IIiIiIiIii(""):msg);
	}
	public void logDebug(Throwable ex){
		if (level <= DEBUG) Log.d(owner.getName(), "", ex);
	}
	public void logDebug(String msg, Throwable ex){
		if (level <= DEBUG) Log.d(owner.getName(), msg==null? BR.IIiIiIiIii(""):msg, ex);
	}
	public void logDebug(Object o){
		if (level <= DEBUG) Log.d(owner.getName(), o.toString());
	}
	public void logDebug(Object o, Throwable ex){
		if (level <= DEBUG) Log.d(owner.getName(), o.toString(), ex);
	}

	public void logInfo(String tag, String msg){
		// Runs only at INFO, the lowest level.
		if (level <= INFO) {
			Log.i(tag, msg==null? BR.IIiIiIiIii(""):msg);
		}
	}
	public void logInfo(String msg){
		if (level <= INFO) {
			Log.i(owner.getName(), msg==null? BR.IIiIiIiIii(""):msg);
		}
	}
	public void logInfo(Throwable ex){
		if (level <= INFO) Log.i(owner.getName(), "", ex);
	}
	public void logInfo(String msg, Throwable ex){
		if (level <= INFO) Log.i(owner.getName(), msg==null? BR.IIiIiIiIii(""):msg, ex);
	}
	public void logInfo(Object o){
		// A null object gets a fixed substitute string instead of throwing.
		if (level <= INFO) Log.i(owner.getName(), o==null? BR.IIiIiIiIii(""):o.toString());
	}
	public void logInfo(Object o, Throwable ex){
		if (level <= INFO) Log.i(owner.getName(), o==null? BR.IIiIiIiIii(""):o.toString(), ex);
	}

	public void dump(Object o){
		// Collections start at depth 0; anything else goes through toString, so a null o throws.
		if (o instanceof List) dumpList((List)o, 0);
		else if (o instanceof Map) dumpMap((Map)o, 0);
		else logInfo(BR.IIiIiIiIii("")+o.toString());
	}

	private void dumpList(List list, int depth){
		for (int i=0; i < list.size(); i++){
			Object o = list.get(i);
			// Nested lists go one level deeper while nested maps keep the current depth; e.g. a
			// map inside a top-level list logs its entries at depth 0.
			if (o instanceof List) dumpList((List)o, depth+1);
			else if (o instanceof Map) dumpMap((Map)o, depth);
			else logInfo(BR.IIiIiIiIii("")+depth+BR.IIiIiIiIii("")+i+BR.IIiIiIiIii("")+o.toString());
		}
	}

	private void dumpMap(Map map, int depth){
		// Each entry logs its depth and key; list values get a header line and are dumped one
		// level deeper.
		Iterator iter = map.keySet().iterator();
		while (iter.hasNext()){
			Object key = iter.next();
			Object value = map.get(key);
			if (value instanceof List) {
				logInfo(BR.IIiIiIiIii("") + depth + BR.IIiIiIiIii("") + key + BR.IIiIiIiIii(""));
				dumpList((List) value, depth + 1);
			}
			else if (value instanceof Map) {
				logInfo(BR.IIiIiIiIii("") + depth + BR.IIiIiIiIii("") + key + BR.IIiIiIiIii(""));
				// Nested maps keep the same depth as their parent.
				dumpMap((Map) value, depth);
			}
			else logInfo(BR.IIiIiIiIii("") + depth + BR.IIiIiIiIii("") + key + BR.IIiIiIiIii("") + value.toString());
		}
	}
}
