/*
 * A checked base exception with two message forms. The coded form joins a decoded prefix, the
 * error code in hex from SAUtil.tagToHex, a decoded separator and the caller's text. The plain
 * form keeps the caller's text as given.
 */
package com.selrilia.security.simpleauth.exception;

import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.util.SAUtil;

/**
 * exception : SimpleAuth 수행 중 발생하는 exception
 */
public class SASimpleAuthException extends Exception {

	private static final long serialVersionUID = 1L;

	public SASimpleAuthException(SAErrsEnum errCode, String errMessage) {
		super(SACommonClientMessage.decrypt("") + SAUtil.tagToHex(errCode) + SAMessageUtil.decrypt("") + errMessage);
	}

	public SASimpleAuthException(String errMessage) {
		super(errMessage);
	}

}
