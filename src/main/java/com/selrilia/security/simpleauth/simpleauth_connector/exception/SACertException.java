/*
 * Checked exception for certificate-related failures, carrying either a plain message or one built
 * from an error code.
 */
package com.selrilia.security.simpleauth.simpleauth_connector.exception;

import com.selrilia.security.simpleauth.message.SAMessageUtil;
import com.selrilia.security.simpleauth.tlv.SAErrsEnum;
import com.selrilia.security.simpleauth.util.SAUtil;

public class SACertException extends Exception {
    private static final long serialVersionUID = 1L;

    public SACertException(SAErrsEnum code, String msg){
        // The message joins decoded text, the hex form of code, more decoded text, then msg.
        super(SAMessageUtil.decrypt("") + SAUtil.tagToHex(code) + SAMessageUtil.decrypt("") + msg);
    }

    public SACertException(String msg){
        super(msg);
    }
}
