package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증키 등록 해제 메시지
 * 
 */
public class SAUnRegClientMessage extends SACommonClientMessage {
	public String tag;
	public String appid;
	public String id;
	
	/**
	 * 생성자
	 * 
	 * @param cmd
	 * @param v
	 */
	public SAUnRegClientMessage(String cmd, String v) {
		super(cmd, v);
	}
}
