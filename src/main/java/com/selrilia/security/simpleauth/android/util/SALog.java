/*
 * Static i and e accept a message but have empty bodies, so nothing is logged.
 */
package com.selrilia.security.simpleauth.android.util;

import com.selrilia.security.simpleauth.util.SALogUtil;

public class SALog extends SALogUtil{

	public static void i(String msg){
	}

	public static void e(String msg){
	}
}
