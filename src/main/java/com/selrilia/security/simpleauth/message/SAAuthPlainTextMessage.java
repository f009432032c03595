package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증 데이터 이뤄지는 메시지
 * 
 */
public class SAAuthPlainTextMessage {
	public String challenge;
	public String time;
	public String uuid;
	public String appid;
	public String type;
	public String id;
}
