/*
 * Holds app-wide constants: a length limit of 25, a disabled debug flag, and text values, all but
 * EMPTY_TEXT computed once at class load.
 */
package com.evvavel.auth;

import gun0912.tedimagepicker.BR;

/**
 * 앱 설정값
 */
public final class AppConfig {

    public final static int MAX_LENGTH = 25;

    /**
     * 디버그 모드
     */
    public final static boolean DEBUG_MODE = false;

    /**
     * Title 기본 텍스트 설정
     */
    public final static String TITLE_TEXT = BR.IIiIiIiIii("");

    public final static String APP_TITLE = syvitec.selvolio.whybridlibrary.BR.IIiIiIiIii("");

    public final static String EMPTY_TEXT = "";

    public final static String DEFAULT_TEXT = BR.IIiIiIiIii("");
}
