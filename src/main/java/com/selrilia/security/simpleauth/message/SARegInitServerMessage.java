/*
 * Field-only holder with no constructor logic, so id, challenge and time stay null until assigned.
 */
package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증키 등록 초기화 응답 메시지
 * 
 */
public class SARegInitServerMessage {

	public String id;
	public String challenge;
	public String time;
}
