/*
 * Error codes are rendered through SAHexUtil.toHex4 in the same way as message tags, and release
 * overwrites a byte array with zeros in place.
 */
package com.selrilia.security.simpleauth.util;

import com.selrilia.security.simpleauth.tlv.SAErrsEnum;

import java.util.Arrays;

/**
 * SimpleAuth 공통 utility
 * 
 */
public class SAUtil {

	/**
	 * 에러 코드를 4자리 hex 문자열로 반환한다.
	 * 
	 * @param code
	 * @return
	 */
	public static String tagToHex(SAErrsEnum code) {
		return SAHexUtil.toHex4(code.id);
	}

	/**
	 * 사용이 끝난 민감한 데이터를 메모리에서 지운다.
	 * 
	 * @param data
	 */
	public static void release(byte[] data) {
		if (data != null) {
			// The caller's own array is zeroed, so its contents are gone afterwards; null is
			// ignored.
			Arrays.fill(data, (byte) 0);
		}
	}
}
