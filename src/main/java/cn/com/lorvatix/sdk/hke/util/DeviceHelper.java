/*
 * Reads device properties from the platform: a slash-joined identity string that DataStore uses to
 * tell devices apart, and whether StrongBox-backed keys are available.
 */
package cn.com.lorvatix.sdk.hke.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备信息
 */
public class DeviceHelper {

    private final Context context;

    public DeviceHelper(Context context) {
        this.context = context;
    }

    /**
     * 获取设备信息：厂商、型号、系统版本及Android ID
     *
     * @return 设备信息字符串
     */
    public String getDeviceInfo() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // For example, SDK 28 produces MANUFACTURER/MODEL/28/ followed by the Android ID, or by
        // "null" if none is returned.
        return Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.VERSION.SDK_INT + "/" + androidId;
    }

    /**
     * 判断安全芯片（StrongBox）是否可用
     *
     * @return 安全芯片是否可用
     */
    public boolean isSupportSE() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE);
    }
}
