/*
 * A checked SASimpleAuthException subtype with no state of its own; each constructor forwards to
 * the matching parent constructor, so a coded message gets the same error-code prefix.
 */
package com.selrilia.security.simpleauth.exception;

import com.selrilia.security.simpleauth.tlv.SAErrsEnum;

/**
 * 암호화 모듈 서명 키 처리 중 발생하는 exception 처리
 */
public class SASimpleAuthCryptoKeyException extends SASimpleAuthException {

	private static final long serialVersionUID = -3405613736967618112L;

	public SASimpleAuthCryptoKeyException(SAErrsEnum errCode, String errMessage) {
		super(errCode, errMessage);
	}

	public SASimpleAuthCryptoKeyException(String errMessage) {
		super(errMessage);
	}

}
