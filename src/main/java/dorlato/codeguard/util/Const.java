/*
 * Holds string constants for logging, preference names and keys, and an action name, plus methods
 * that return names kept as Base64 text and decode them with the default charset. BtwUtil.unzip
 * uses classes_dex, MANIFEST_MF and cert_sf to choose which archive entries to extract.
 */
package dorlato.codeguard.util;

public class Const {
	
	public static final String VERSION = "V2.14.3.3";
	
	public static final String TAG = "CODEUGARD";
	
	public static final String PREF_NAME = "CodeGuardPref";
	
	public static final String ENGINE_MD = "ENGINE_MD";
	public static final String ENGINE_VERSION = "ENGINE_VERSION";
	public static final String APP_VERSION = "app_version";

	public static final String CERT = "CERT";
	public static final String USER_AGENT = "user_agent";
	public static final String APK_LAST = "apk_last";


	/**
	 * Each of these methods decodes on every call and returns a new String, so callers must
	 * compare results with equals, not ==.
	 */
	public static final String lib1() { return new String(Base64.decode("Q29kZUd1YXJk")); }
	public static final String lib2() { return new String(Base64.decode("SW1hZ2VEZWNvZGVy")); }
	public static final String lib1_full() { return new String(Base64.decode("bGliQ29kZUd1YXJkLnNv")); }
	public static final String lib2_full() { return new String(Base64.decode("bGliSW1hZ2VEZWNvZGVyLnNv")); }
	public static final String classes_dex() { return new String(Base64.decode("Y2xhc3Nlcy5kZXg=")); }
	public static final String MANIFEST_MF() { return new String(Base64.decode("TUFOSUZFU1QuTUY=")); }
	public static final String cert_sf() { return new String(Base64.decode("Q0VSVC5TRg==")); }

	
	public static final String ACTION_NAME = "kr.co.dorlato.CodeGuard";

}
