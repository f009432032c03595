/*
 * Hashing goes through digest, which takes a fresh MessageDigest on each call, so no digest
 * instance is shared between threads. sha256 only adds the UTF-8 encoding of its text.
 */
package com.selrilia.security.simpleauth.util;

import com.selrilia.security.simpleauth.exception.SASimpleAuthCryptoException;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * hash 처리 utility
 * 
 */
public class SAHashUtil {

	/**
	 * 문자열의 SHA-256 hash 를 반환한다.
	 * 
	 * @param text
	 * @return
	 * @throws SASimpleAuthCryptoException
	 */
	public static byte[] sha256(String text) throws SASimpleAuthCryptoException {
		return digest("SHA-256", text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * 데이터의 hash 를 반환한다.
	 * 
	 * @param algorithm
	 * @param data
	 * @return
	 * @throws SASimpleAuthCryptoException
	 */
	public static byte[] digest(String algorithm, byte[] data) throws SASimpleAuthCryptoException {
		try {
			// Any algorithm name MessageDigest knows works, such as SHA-512 from
			// SACryptoUtil.kdf512; an unknown name becomes SASimpleAuthCryptoException with
			// ERR_NO_SUCH_ALGORITHM.
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new SASimpleAuthCryptoException(SAErrsEnum.ERR_NO_SUCH_ALGORITHM, e.getMessage());
		}
	}
}
