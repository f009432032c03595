/*
 * Converts message objects to and from JSON by reflection and dumps their fields as text. toJSON
 * and getFieldInfo read the fields declared on the object's class. They read the direct
 * superclass's fields first, but only when that superclass's simple name matches a decoded name.
 * parseJSONData writes JSON values into public fields with matching names. Literal text comes
 * through decrypt, and reflection or parse failures become SASimpleAuthMessageException carrying
 * ERR_TO_JSON or ERR_PARSE_JSON.
 */
package com.selrilia.security.simpleauth.message;

import com.selrilia.security.simpleauth.exception.SASimpleAuthMessageException;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 메시지에 대한 JSON 처리 utility
 * 
 */
public class SAMessageUtil {

    /**
     * 암호화된 문자열을 복호화한다.
     *
     * @param str
     * @return String
     */
    public static String decrypt(String str) {
        int length = str.length();
        char[] chars = new char[length];
        // Walks from the last character to the first, XORing alternately with 58 and 49 counted
        // from the end. For length 3, index 2 uses 58, index 1 uses 49 and index 0 uses 58.
        // Applying it twice restores the input.
        int i = length - 1;
        while (i >= 0) {
            char c = str.charAt(i);
            int key = i;
            i--;
            chars[key] = (char) (c ^ 58);
            // Stops an odd-length string before it reads index -1.
            if (i < 0) {
                break;
            }
            c = str.charAt(i);
            key = i;
            i--;
            chars[key] = (char) (c ^ 49);
        }
        return new String(chars);
    }


	/**
	 * 메시지를 JSON object 형태로 반환한다.
	 * 
	 * @param messageObj
	 * @return
	 * @throws SASimpleAuthMessageException
	 */
	public static String toJSON(Object messageObj) throws SASimpleAuthMessageException {
		JSONObject messageJSON = new JSONObject();

		Class<?> messageClz = messageObj.getClass();
		// Only the direct superclass is examined, so fields of deeper ancestors are never
		// serialized.
		Class<?> subClz = messageClz.getSuperclass();
		Field[] subfieldList = subClz.getDeclaredFields();
		// getDeclaredFields includes non-public fields, and reading one of them from this class
		// fails. That failure surfaces as ERR_TO_JSON.
		Field[] fieldList = messageClz.getDeclaredFields();

		if (subClz.getSimpleName().equals(decrypt(""))) {
			// Superclass fields go in first, so a subclass field with the same name replaces that
			// key. A null field value puts no key at all.
			for (Field field : subfieldList) {
				try {
					messageJSON.put(field.getName(), field.get(messageObj));
				} catch (Exception e) {
					throw new SASimpleAuthMessageException(SAErrsEnum.ERR_TO_JSON, decrypt(""));
				}
			}
		}

		for (Field field : fieldList) {
			try {
				messageJSON.put(field.getName(), field.get(messageObj));
			} catch (Exception e) {
				throw new SASimpleAuthMessageException(SAErrsEnum.ERR_TO_JSON, decrypt(""));
			}
		}

		return messageJSON.toString();
	}

	/**
	 * JSON 형태의 String 에서 값을 추출하여 전달받은 메시지 객체의 field 에 설정한다.
	 * 
	 * @param jsonData
	 * @param messageObj
	 * @throws SASimpleAuthMessageException
	 */
	public static void parseJSONData(String jsonData, Object messageObj) throws SASimpleAuthMessageException {
		JSONObject jsonParser = null;
		try {
			jsonParser = new JSONObject(jsonData);
		} catch (JSONException e) {
			throw new SASimpleAuthMessageException(SAErrsEnum.ERR_PARSE_JSON, decrypt(""));
		}

		// Keys are copied once so each field can scan them; fields with no key keep their values,
		// and extra keys are ignored.
		ArrayList<String> jsonKeyList = new ArrayList<String>();
		for (Iterator<String> iter = jsonParser.keys(); iter.hasNext();) {
			jsonKeyList.add(iter.next());
		}

		Class<?> messageClz = messageObj.getClass();
		Class<?> subClz = messageClz.getSuperclass();
		Field[] subfieldList = subClz.getDeclaredFields();
		Field[] fieldList = messageClz.getDeclaredFields();

		if (subClz.getSimpleName().equals(decrypt(""))) {
			for (Field field : subfieldList) {
				for (String key : jsonKeyList) {

					if (key.equals(field.getName())) {
						try {
							// A key equal to this decoded name is never written back.
							if (!key.equals(decrypt(""))) {

								// getField finds only public fields, including inherited ones, so
								// superclass fields are set through the runtime class. A
								// non-public match throws and becomes ERR_PARSE_JSON.
								Field changeField = messageClz.getField(key);
								Object changeData = jsonParser.get(key);
								// The raw JSON value is assigned as is. A number, nested object or
								// JSON null going into a String field throws and becomes
								// ERR_PARSE_JSON.
								changeField.set(messageObj, changeData);
							}
						} catch (Exception e) {
							throw new SASimpleAuthMessageException(SAErrsEnum.ERR_PARSE_JSON, decrypt(""));
						}
					}

				}
			}
		}

		for (Field field : fieldList) {
			for (String key : jsonKeyList) {

				if (key.equals(field.getName())) {
					try {
						if (!key.equals(decrypt(""))) {

							Field changeField = messageClz.getField(key);
							Object changeData = jsonParser.get(key);
							changeField.set(messageObj, changeData);
						}
					} catch (Exception e) {
						throw new SASimpleAuthMessageException(SAErrsEnum.ERR_PARSE_JSON, decrypt(""));
					}
				}

			}
		}
	}
	
	/**
	 * 객체에 정의하여 저장된 field 값을 추출, 문자열로 반환한다.
	 * 
	 * @param object
	 * @return
	 */
	public static String getFieldInfo(Object object) {
		StringBuffer result = new StringBuffer();
		Class<?> objectClz = object.getClass();
		Class<?> superClz = objectClz.getSuperclass();
		
		result.append(decrypt(""));
		result.append(objectClz.getName());
		result.append(decrypt(""));
		
		if (superClz.getSimpleName().equals(decrypt(""))) {
			Field[] fields = superClz.getDeclaredFields();
			for (Field field : fields) {
				result.append(decrypt("") + field.getName() + decrypt(""));
				result.append(decrypt(""));
				try {
					// Read failures are swallowed, so the value is left out while its delimiters
					// still appear; a null value appends "null".
					result.append(field.get(object));
				} catch (Exception e) {}
				result.append(decrypt(""));
				
			}
		}
		Field[] fields = objectClz.getDeclaredFields();
		for (Field field : fields) {
			result.append(decrypt("") + field.getName() + decrypt(""));
			result.append(decrypt(""));
			try {
				result.append(field.get(object));
			} catch (Exception e) {}
			result.append(decrypt(""));
			
		}
		result.append(decrypt(""));
		return result.toString();
	}
}
