package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증키 등록 초기화 메시지
 * 
 */
public class SARegInitClientMessage extends SACommonClientMessage {
	public String tag;
	
	public String appid;
	public String tmppub;
	
	/**
	 * 생성자
	 * 
	 * @param cmd
	 * @param v
	 */
	public SARegInitClientMessage(String cmd, String v) {
		super(cmd, v);
	}
}
