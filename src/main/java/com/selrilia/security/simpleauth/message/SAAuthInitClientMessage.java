package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증 초기화 메시지
 * 
 */
public class SAAuthInitClientMessage extends SACommonClientMessage {
	public String tag;
	public String type;

	public String id;
	public String uuid;
	public String appid;

	/**
	 * 생성자
	 * 
	 * @param cmd
	 * @param v
	 */
	public SAAuthInitClientMessage(String cmd, String v) {
		super(cmd, v);
	}
}
