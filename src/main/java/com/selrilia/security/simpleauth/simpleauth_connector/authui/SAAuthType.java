/*
 * Supplies four string constants for authentication kinds, each decoded once when the interface is
 * initialised.
 */
package com.selrilia.security.simpleauth.simpleauth_connector.authui;

import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;

public interface SAAuthType {
    String FINGERPRINT = SACommonClientMessage.decrypt("");
    String PIN = SAMessageUtil.decrypt("");
    String PATTERN = SACommonClientMessage.decrypt("");
    String NONE = SAMessageUtil.decrypt("");
}
