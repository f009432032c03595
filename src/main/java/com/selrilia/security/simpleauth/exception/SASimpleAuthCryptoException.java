/*
 * A checked SASimpleAuthException subtype whose two constructors pass their arguments to the
 * parent unchanged, so callers can catch this kind of failure on its own while keeping the
 * parent's message format.
 */
package com.selrilia.security.simpleauth.exception;

import com.selrilia.security.simpleauth.tlv.SAErrsEnum;

/**
 * 암호화 모듈 중 발생하는 exception 처리
 */
public class SASimpleAuthCryptoException extends SASimpleAuthException {

	private static final long serialVersionUID = -3866630243333593156L;

	public SASimpleAuthCryptoException(SAErrsEnum errCode, String errMessage) {
		super(errCode, errMessage);
	}

	public SASimpleAuthCryptoException(String errMessage) {
		super(errMessage);
	}

}
