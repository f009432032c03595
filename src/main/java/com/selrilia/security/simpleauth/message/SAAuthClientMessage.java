package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증요청 메시지
 * 
 */
public class SAAuthClientMessage extends SACommonClientMessage {
	public String tag;
	public String signdata;
	
	public String ad;

	/**
	 * 생성자
	 * 
	 * @param cmd
	 * @param v
	 */
	public SAAuthClientMessage(String cmd, String v) {
		super(cmd, v);

	}

}
