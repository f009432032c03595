/*
 * Non-instantiable holder whose M_3 passes its argument straight to SAMessageUtil.decrypt and
 * returns the result.
 */
package com.selrilia.deviceutil.util;

import com.selrilia.security.simpleauth.message.SAMessageUtil;

/**
 * Tee 처리 utility
 */
public final class TeeUtil {

    private TeeUtil() {
    }

    /**
     * 암호화된 문자열을 복호화한다.
     */
    public static String M_3(String str) {
        return SAMessageUtil.decrypt(str);
    }
}
