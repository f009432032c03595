/*
 * Mutable holder of up to four strings; each constructor sets key and value and leaves tag and
 * extra null unless they are passed in.
 */
package com.evvavel.auth;

public class StringTuple {
	public String key;
	public String value;
	public String tag;
	public String extra;

	public StringTuple(String key, String value) {
		this.key = key;
		this.value = value;
		this.tag = null;
        this.extra = null;
	}

	public StringTuple(String key, String value, String tag) {
		this.key = key;
		this.value = value;
		this.tag = tag;
        this.extra = null;
	}

    public StringTuple(String key, String value, String tag, String extra) {
        this.key = key;
        this.value = value;
        this.tag = tag;
        this.extra = extra;
    }
}
