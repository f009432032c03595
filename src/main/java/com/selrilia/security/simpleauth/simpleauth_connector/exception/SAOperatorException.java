/*
 * Checked exception for failed operations, carrying either a plain message or one built from an
 * error code.
 */
package com.selrilia.security.simpleauth.simpleauth_connector.exception;

import com.selrilia.security.simpleauth.message.SACommonClientMessage;
import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.util.SAUtil;

public class SAOperatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public SAOperatorException(SAErrsEnum code, String msg){
        // Same layout as the coded message in SACertException: decoded text, the code in hex,
        // decoded text, then msg.
        super(SACommonClientMessage.decrypt("") + SAUtil.tagToHex(code) + SAMessageUtil.decrypt("") + msg);
    }

    public SAOperatorException(String msg){
        super(msg);
    }
}
