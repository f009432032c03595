/*
 * Holds a static table of fourteen message strings keyed 0 to 13, filled once at class load; the
 * private constructor blocks instances.
 */
package com.evvavel.auth;

import android.util.SparseArray;

import syvitec.selvolio.whybridlibrary.BR;

public class MessageTable {
	/**
	 * 15 is only an initial capacity; get on any unfilled key returns null.
	 */
	public static final SparseArray<String> messages = new SparseArray<>(15);
	static {
		messages.put(0, BR.IIiIiIiIii(""));
		messages.put(1, BR.IIiIiIiIii(""));
		messages.put(2, BR.IIiIiIiIii(""));
		messages.put(3, BR.IIiIiIiIii(""));
		messages.put(4, BR.IIiIiIiIii(""));
		messages.put(5, BR.IIiIiIiIii(""));
		messages.put(6, BR.IIiIiIiIii(""));
		messages.put(7, BR.IIiIiIiIii(""));
		messages.put(8, BR.IIiIiIiIii(""));
		messages.put(9, BR.IIiIiIiIii(""));
		messages.put(10, BR.IIiIiIiIii(""));
		messages.put(11, BR.IIiIiIiIii(""));
		messages.put(12, BR.IIiIiIiIii(""));
		messages.put(13,BR.IIiIiIiIii(""));
	}
	private MessageTable(){}
}
