/*
 * Gathers the client's shared constants: an empty value, format version 4, a debug flag set off,
 * and three texts decoded once when the class initialises.
 */
package com.selrilia.security.simpleauth;

import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;

public final class AuthConstants {

    public static final String EMPTY_VALUE = "";
    public static final int FORMAT_VERSION = 4;
    public static final boolean IS_DEBUG = false;

    public static final String CLIENT_MESSAGE_TEXT = SACommonClientMessage.decode("");
    public static final String MESSAGE_UTIL_TEXT = SAMessageUtil.decrypt("");
    public static final String CLIENT_MESSAGE_LABEL = SACommonClientMessage.decode("");
}
