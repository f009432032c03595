/*
 * Holds fixed Tee settings: a disabled flag, a count of 8, and string values, three of them
 * computed once at class load through helper calls.
 */
package com.cytelix;

import com.selrilia.deviceutil.type.SavedTeeUniqueIdType;
import com.selrilia.deviceutil.util.TeeUtil;

/**
 * Tee 환경 설정
 */
public final class TeeConfig {

    /**
     * Tee 사용유무
     */
    public final static boolean ENABLED = false;

    public final static int COUNT = 8;

    public final static String PREFIX_NAME = TeeUtil.M_3("");

    /**
     * Tee UniqueId 처리 값의 키
     */
    public final static String UNIQUE_ID_NAME = SavedTeeUniqueIdType.M("");

    /**
     * A plain literal, so unlike its neighbours it is a compile-time constant.
     */
    public final static String EMPTY_VALUE = "";

    public final static String DEFAULT_VALUE = TeeUtil.M_3("");
}
