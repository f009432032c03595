/*
 * Converts between bytes and upper-case hex and writes 16-bit tag and error ids as four hex
 * digits; hex input may be in either case.
 */
package com.selrilia.security.simpleauth.util;

import com.selrilia.security.simpleauth.exception.SASimpleAuthHexException;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.tlv.SATagsEnum;

/**
 * hex 문자열 처리 utility
 * 
 */
public class SAHexUtil {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * tag 값을 4자리 hex 문자열로 반환한다.
	 * 
	 * @param tag
	 * @return
	 */
	public static String tagToHex(SATagsEnum tag) {
		return toHex4(tag.id);
	}

	/**
	 * Fills from the right, one nibble per step, so only the low 16 bits count: 0x3F01 gives
	 * "3F01" and 0x13101 gives "3101".
	 */
	static String toHex4(int id) {
		char[] result = new char[4];
		for (int i = 3; i >= 0; i--) {
			result[i] = HEX_DIGITS[id & 0xF];
			id >>= 4;
		}
		return new String(result);
	}

	/**
	 * byte 배열을 hex 문자열로 반환한다.
	 * 
	 * @param data
	 * @return
	 */
	public static String byteArrToHexString(byte[] data) {
		char[] result = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// Masking after the shift removes sign extension: byte -1 shifts to -1, and & 0xF then
			// yields 15, so the byte prints as "FF".
			result[i * 2] = HEX_DIGITS[(data[i] >> 4) & 0xF];
			result[i * 2 + 1] = HEX_DIGITS[data[i] & 0xF];
		}
		return new String(result);
	}

	/**
	 * hex 문자열을 byte 배열로 반환한다.
	 * 
	 * @param hex
	 * @return
	 * @throws SASimpleAuthHexException
	 *             : hex 문자열이 아닌 경우
	 */
	public static byte[] hexStrToByteArr(String hex) throws SASimpleAuthHexException {
		// An empty string passes and yields an empty array; null or an odd length is rejected.
		if (hex == null || hex.length() % 2 != 0) {
			throw new SASimpleAuthHexException(SAErrsEnum.ERR_INVALID_HEX, "");
		}
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Character.digit returns -1 for a non-hex character, so "0aFF" gives {0x0A, 0xFF}
			// while "0g" is rejected.
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new SASimpleAuthHexException(SAErrsEnum.ERR_INVALID_HEX, "");
			}
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}
}
