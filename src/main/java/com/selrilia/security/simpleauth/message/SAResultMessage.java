package com.selrilia.security.simpleauth.message;

/**
 * [server API] 요청에 대한 응답 메시지
 * 
 */
public class SAResultMessage {
	public String erroryn;
	public String resxml;

	public String tag;
}
