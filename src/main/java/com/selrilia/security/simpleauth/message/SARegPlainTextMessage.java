package com.selrilia.security.simpleauth.message;

/**
 * [server API]인증키 등록 데이터가 이뤄지는 메시지
 * 
 */
public class SARegPlainTextMessage {
	public String challenge;
	public String time;
	public String uuid;
	public String appid;
	public String type;
	public String id;
	public String pubkey;
}
