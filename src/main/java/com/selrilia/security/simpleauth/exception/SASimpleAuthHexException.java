/*
 * A checked SASimpleAuthException subtype; both constructors delegate unchanged, so its message
 * layout and error-code handling are the parent's and only the catchable type differs.
 */
package com.selrilia.security.simpleauth.exception;

import com.selrilia.security.simpleauth.tlv.SAErrsEnum;

/**
 * hex 처리 중 발생하는 exception 처리
 */
public class SASimpleAuthHexException extends SASimpleAuthException {

	private static final long serialVersionUID = -8075905651807136163L;

	public SASimpleAuthHexException(SAErrsEnum errCode, String errMessage) {
		super(errCode, errMessage);
	}

	public SASimpleAuthHexException(String errMessage) {
		super(errMessage);
	}

}
