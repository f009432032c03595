/*
 * Static device checks. isDebuggging asks the Debug class about a debugger, and isEmulator matches
 * Build properties against emulator markers. isRooted looks for a test-keys build tag, known su
 * files and root-manager packages, and returns true at the first hit. contains makes every Build
 * test null-safe.
 */
package dorlato.codeguard.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.File;

/**
 * Device checks used by CodeGuardTask (debugger, emulator) and DeviceInfoChecker (rooting).
 */
public class DeviceManager {

	private static final String[] SU_PATHS = {
		"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su",
		"/system/usr/we-need-root/su-backup", "/system/xbin/mu", "/data/local/su", "/data/local/bin/su",
		"/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk"
	};

	private static final String[] ROOT_PACKAGES = {
		"com.noshufou.android.su", "eu.chainfire.supersu", "com.koushikdutta.superuser",
		"com.topjohnwu.magisk", "com.thirdparty.superuser"
	};

	public static boolean isDebuggging() {
		// True while a debugger is attached or while the process is still waiting for one.
		return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
	}

	public static boolean isEmulator() {
		return contains(Build.FINGERPRINT, "generic") || contains(Build.FINGERPRINT, "emulator")
				|| contains(Build.MODEL, "google_sdk") || contains(Build.MODEL, "Emulator")
				|| contains(Build.MODEL, "Android SDK built for")
				|| contains(Build.MANUFACTURER, "Genymotion")
				|| (contains(Build.BRAND, "generic") && contains(Build.DEVICE, "generic"))
				|| contains(Build.PRODUCT, "sdk_gphone") || "google_sdk".equals(Build.PRODUCT)
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	public static boolean isRooted(Context context) {
		// Cheapest checks come first: the build tag, then file existence, then package lookups.
		if (contains(Build.TAGS, "test-keys")) return true;
		for (String path : SU_PATHS) {
			if (new File(path).exists()) return true;
		}
		PackageManager pm = context.getPackageManager();
		for (String pkg : ROOT_PACKAGES) {
			try {
				// getPackageInfo throws NameNotFoundException for an absent package, and every
				// exception here is treated as not installed.
				pm.getPackageInfo(pkg, 0);
				return true;
			} catch (Exception e) {
				// not installed
			}
		}
		return false;
	}

	private static boolean contains(String value, String part) {
		return value != null && value.contains(part);
	}
}
