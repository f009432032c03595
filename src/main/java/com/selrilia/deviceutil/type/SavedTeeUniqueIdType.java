/*
 * Non-instantiable holder whose single method M passes its argument to SAMessageUtil.decrypt and
 * returns that result unchanged.
 */
package com.selrilia.deviceutil.type;

import com.selrilia.security.simpleauth.message.SAMessageUtil;

/**
 * 저장된 Tee UniqueId 의 type
 */
public final class SavedTeeUniqueIdType {

    private SavedTeeUniqueIdType() {
    }

    /**
     * 암호화된 문자열을 복호화한다.
     */
    public static String M(String str) {
        return SAMessageUtil.decrypt(str);
    }
}
