/*
 * Codes group by their leading hex digit: 0x1xxx for JSON and hex, 0x2xxx for the key store, and
 * 0x3xxx for cryptography. SAUtil.tagToHex writes ERR_NO_SUCH_ALGORITHM as "3001".
 */
package com.selrilia.security.simpleauth.tlv;

/**
 * SimpleAuth 수행 중 발생하는 에러 코드
 * 
 */
public enum SAErrsEnum {
	ERR_TO_JSON(0x1001),
	ERR_PARSE_JSON(0x1002),
	ERR_INVALID_HEX(0x1003),
	ERR_KEY_STORE(0x2001),
	ERR_KEY_ENTRY(0x2002),
	ERR_CERTIFICATE(0x2003),
	ERR_IO(0x2004),
	ERR_UNRECOVERBLE_KEYSOTRE_ENTRY(0x2005),
	ERR_NO_SUCH_ALGORITHM(0x3001),
	ERR_NO_SUCH_PADDING(0x3002),
	ERR_INVALID_KEY(0x3003),
	ERR_INVALID_KEY_SPEC(0x3004),
	ERR_ILLEGAL_BLOCK_SIZE(0x3005),
	ERR_BAD_PADDING(0x3006);

	public final int id;

	SAErrsEnum(int id) {
		this.id = id;
	}
}
