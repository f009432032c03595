/*
 * Message tags with numeric ids; get maps an id back to its tag, and SAHexUtil.tagToHex writes a
 * tag as four hex digits.
 */
package com.selrilia.security.simpleauth.tlv;

/**
 * 메시지의 tag 값
 * 
 */
public enum SATagsEnum {
	TAG_INIT_REG(0x3101),
	TAG_REG(0x3102),
	TAG_INIT_AUTH(0x3201),
	TAG_AUTH(0x3202),
	TAG_UNREG(0x3301),
	TAG_ERR(0x3F01);

	public final int id;

	SATagsEnum(int id) {
		this.id = id;
	}

	/**
	 * tag 값에 해당하는 항목을 반환한다. 없으면 null 을 반환한다.
	 * 
	 * @param id
	 * @return
	 */
	public static SATagsEnum get(int id) {
		// Linear scan: get(0x3202) returns TAG_AUTH and get(0x3103) returns null.
		for (SATagsEnum tag : values()) {
			if (tag.id == id) {
				return tag;
			}
		}
		return null;
	}
}
