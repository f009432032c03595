/*
 * Keeps one device ID per alias in a private SharedPreferences file named after this class. The
 * first lookup for an alias stores the supplied or freshly generated UUID, and later lookups read
 * that stored value back instead. Every overload funnels into the three-argument one, which
 * records its result in uniqueId and returns this instance, so getUniqueId reports whatever the
 * last lookup found.
 */
package com.selrilia.deviceutil;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cytelix.TeeConfig;
import com.selrilia.deviceutil.exception.UniqueIdException;

import java.util.UUID;

/**
 * 단말 고유 ID. 처음 만든 값을 alias 별로 저장해 두고 이후에는 저장된 값을 반환한다.
 * Tee 보관은 TeeConfig.ENABLED 가 꺼져 있어 쓰이지 않고, 값은 앱의 SharedPreferences 에 보관된다.
 */
public class DeviceUniqueInfo {

    /**
     * Result of the most recent lookup; holds TeeConfig.EMPTY_VALUE until getDeviceUniqueId runs.
     */
    private String uniqueId = TeeConfig.EMPTY_VALUE;

    public DeviceUniqueInfo() {
        this(TeeConfig.ENABLED);
    }

    /**
     * @param useTee Tee 사용유무
     */
    public DeviceUniqueInfo(boolean useTee) {
    }

    /**
     * 기본 alias 의 단말 고유 ID 를 반환한다.
     */
    public String getDeviceUniqueId(Context context) throws UniqueIdException {
        return getDeviceUniqueId(context, TeeConfig.DEFAULT_VALUE).getUniqueId();
    }

    /**
     * alias 의 단말 고유 ID 를 읽는다. 없으면 새로 만들어 저장한다.
     */
    public DeviceUniqueInfo getDeviceUniqueId(Context context, String alias) throws UniqueIdException {
        // A new random UUID is made on every call, but it is only written when the alias has
        // nothing saved yet.
        return getDeviceUniqueId(context, alias, UUID.randomUUID().toString());
    }

    /**
     * alias 의 단말 고유 ID 를 읽는다. 없으면 전달받은 값을 저장한다(비어 있으면 저장하지 않는다).
     */
    public DeviceUniqueInfo getDeviceUniqueId(Context context, String alias, String newUniqueId) throws UniqueIdException {
        if (context == null) {
            throw new UniqueIdException(TeeConfig.EMPTY_VALUE);
        }

        // 이 라이브러리 전용 파일에 alias 별 키로 보관한다.
        SharedPreferences prefs = context.getSharedPreferences(DeviceUniqueInfo.class.getName(), Context.MODE_PRIVATE);
        String key = TeeConfig.PREFIX_NAME + alias + TeeConfig.UNIQUE_ID_NAME;
        String saved = prefs.getString(key, TeeConfig.EMPTY_VALUE);

        // Writes only when nothing is stored and a value is offered; commit is synchronous, and a
        // false result raises UniqueIdException instead of returning an unsaved value.
        if (TextUtils.isEmpty(saved) && !TextUtils.isEmpty(newUniqueId)) {
            if (!prefs.edit().putString(key, newUniqueId).commit()) {
                throw new UniqueIdException(TeeConfig.EMPTY_VALUE);
            }
            saved = newUniqueId;
        }

        uniqueId = saved;
        return this;
    }

    public String getUniqueId() {
        return uniqueId;
    }
}
