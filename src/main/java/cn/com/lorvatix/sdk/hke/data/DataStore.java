/*
 * Keeps SDK values as Base64 strings in a private SharedPreferences file. Construction wipes them
 * whenever the recorded device info differs from the current device's, so data written under other
 * device info is discarded.
 */
package cn.com.lorvatix.sdk.hke.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import cn.com.lorvatix.sdk.hke.util.DeviceHelper;

/**
 * SDK本地数据（设备密钥、证书等），只属于写入它的设备：设备信息变化时清空
 */
public class DataStore {

    private static final String PREFERENCES = "hke_data";
    private static final String DEVICE_INFO = "deviceInfo";

    private final SharedPreferences preferences;

    public DataStore(Context context, DeviceHelper deviceHelper) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String deviceInfo = deviceHelper.getDeviceInfo();
        // The current info is also the default, so a first run with nothing stored compares equal
        // and clears nothing.
        if (!deviceInfo.equals(preferences.getString(DEVICE_INFO, deviceInfo))) {
            preferences.edit().clear().apply();
        }
        // Written after the clear, so the new device info survives it.
        preferences.edit().putString(DEVICE_INFO, deviceInfo).apply();
    }

    /**
     * 读取数据
     *
     * @param name 名称
     * @return 数据，未保存过时为null
     */
    public byte[] get(String name) {
        String value = preferences.getString(name, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    /**
     * 保存数据
     *
     * @param name  名称
     * @param value 数据
     */
    public void put(String name, byte[] value) {
        preferences.edit().putString(name, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
    }
}
