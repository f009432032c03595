/*
 * A checked SASimpleAuthException subtype that adds nothing beyond the parent; the coded
 * constructor yields the parent's hex-code prefix and the plain one keeps the text as given.
 */
package com.selrilia.security.simpleauth.exception;

import com.selrilia.security.simpleauth.tlv.SAErrsEnum;

/**
 * 메시지 처리 중 발생하는 exception 처리
 */
public class SASimpleAuthMessageException extends SASimpleAuthException {

	private static final long serialVersionUID = 5195896985589391953L;

	public SASimpleAuthMessageException(SAErrsEnum errCode, String errMessage) {
		super(errCode, errMessage);
	}

	public SASimpleAuthMessageException(String errMessage) {
		super(errMessage);
	}

}
