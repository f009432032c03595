/*
 * Message base with public cmd and v strings set by the constructor. decrypt and decode are
 * identical static passthroughs to SAMessageUtil.decrypt, and SAAliasUtil uses decode for its
 * constants.
 */
package com.selrilia.security.simpleauth.message;

/**
 * [server API]클라이언트 메시지 공통 항목
 * 
 */
public class SACommonClientMessage {
	public String cmd;
	public String v;

	/**
	 * 생성자
	 * 
	 * @param cmd
	 * @param v
	 */
	public SACommonClientMessage(String cmd, String v) {
		this.cmd = cmd;
		this.v = v;
	}

	/**
	 * 암호화된 문자열을 복호화한다.
	 * 
	 * @param str
	 * @return String
	 */
	public static String decrypt(String str) {
		return SAMessageUtil.decrypt(str);
	}

	/**
	 * 암호화된 문자열을 복호화한다.
	 * 
	 * @param str
	 * @return String
	 */
	public static String decode(String str) {
		return SAMessageUtil.decrypt(str);
	}
}
