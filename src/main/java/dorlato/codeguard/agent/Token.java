/*
 * Carries the pieces of a token response: app info, OS check result, code response, expiry time
 * and signature. encode puts these five fields into a map under their key constants and returns it
 * as a JSON object string.
 */
package dorlato.codeguard.agent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Token implements Serializable {
	/**
	 * Status codes from -1 to 3; encode does not use them.
	 */
	public static final int UNKNOWN = -1;
	public static final int VALID = 0;
	public static final int INVALID = 1;
	public static final int EXPIRED = 2;
	public static final int ALREADY_USED = 3;
	
	/**
	 * JSON keys for encode; APP_HASH is not among the keys encode writes.
	 */
	static final String APP_HASH = "CODE_APP_HASH";
	static final String APP_INFO = "CODE_APP_INFO";
	static final String CODE_GUARD_OS_RESULT = "CODE_GUARD_OS_RESULT";
	static final String CODE_RESPONSE = "CODE_RESPONSE";
	static final String CODE_RESPONSE_VALIDTO = "CG_VALIDTO";
	static final String CODE_RESPONSE_SIGNATURE = "CG_SIGNATURE";
		
	private static final long serialVersionUID = -1020924031432737343L;

	private String appInfo;
	private String codeResponse;
	/**
	 * Written by encode as a decimal string, so an unset value appears as "0" under CG_VALIDTO.
	 */
	private long expireDate;
	private String signature;
	private String osCheckRes;

	public String getAppInfo() {
		return appInfo;
	}
	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}
	public String getCodeResponse() {
		return codeResponse;
	}
	public void setCodeResponse(String codeResponse) {
		this.codeResponse = codeResponse;
	}
	public long getExpireDate() {
		return expireDate;
	}
	public void setExpireDate(long expireDate) {
		this.expireDate = expireDate;
	}
	public String getSignature() {
		return signature;
	}
	public void setSignature(String signature) {
		this.signature = signature;
	}
	public String getOsCheckRes() {
		return osCheckRes;
	}
	public void setOsCheckRes(String osCheckRes) {
		this.osCheckRes = osCheckRes;
	}

	public String encode() {
		// A HashMap is used, so the order of keys in the JSON string is not fixed and callers
		// should look up fields by name.
		Map<Object, Object> object = new HashMap<Object, Object>();
		object.put(APP_INFO, this.appInfo);
		object.put(CODE_GUARD_OS_RESULT, this.osCheckRes);
		object.put(CODE_RESPONSE, this.codeResponse);
		object.put(CODE_RESPONSE_VALIDTO, this.expireDate + "");
		object.put(CODE_RESPONSE_SIGNATURE, this.signature);
		return new JSONObject(object).toString();
	}
}
