package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증키 등록 요청 메시지
 * 
 */
public class SARegClientMessage extends SACommonClientMessage {
	public String tag;
	public String rd;
	public String signdata;
	
	/**
	 * 생성자
	 * 
	 * @param cmd
	 * @param v
	 */
	public SARegClientMessage(String cmd, String v) {
		super(cmd, v);
	}
}
