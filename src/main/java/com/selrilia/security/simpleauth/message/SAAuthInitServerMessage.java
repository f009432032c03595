package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증 초기화 응답 메시지
 * 
 */
public class SAAuthInitServerMessage {

	public String challenge;
	public String time;
	
	public String tag;
}
