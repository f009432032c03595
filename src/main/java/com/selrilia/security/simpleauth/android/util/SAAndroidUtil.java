/*
 * Builds a name-based UUID (version 3, from an MD5 of the input) over ANDROID_ID followed by the
 * manufacturer and model strings.
 */
package com.selrilia.security.simpleauth.android.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Android 단말 정보 utility
 * 
 */
public class SAAndroidUtil {

	/**
	 * 단말의 ANDROID_ID 와 기기 정보로 만든 UUID 를 반환한다.
	 * 같은 단말(앱 서명)에서는 항상 같은 값을 반환한다.
	 * 
	 * @param context
	 * @return
	 */
	public static String getUUID(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null ANDROID_ID becomes empty, leaving manufacturer plus model as the whole input.
		String source = (androidId == null ? "" : androidId) + Build.MANUFACTURER + Build.MODEL;
		return UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
