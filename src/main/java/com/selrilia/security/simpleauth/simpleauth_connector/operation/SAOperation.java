/*
 * Contract for the client side of registration, authentication and unregistration, with
 * registration and authentication each split into an init step and a completing step; message
 * methods return strings and may throw SAOperatorException.
 */
package com.selrilia.security.simpleauth.simpleauth_connector.operation;

import com.selrilia.security.simpleauth.simpleauth_connector.exception.SACertException;
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SAOperatorException;

import java.util.Date;

public interface SAOperation {
    String reg_client(String reg_init_data, String uuid, String authType, String encryptedSerialNumber, String passcode, int expireCertYear) throws SAOperatorException;

    String reg_init_client(String authType) throws SAOperatorException;

    String unreg_client(String authType) throws SAOperatorException;

    String auth_init_client(String uuid, String authType) throws SAOperatorException;

    String auth_client(String auth_init_server_data, String uuid, String authType) throws SAOperatorException;

    /**
     * Expiry lookup reports failure through SACertException instead.
     */
    Date getCertExpireDate() throws SACertException;

    String getAppId();
}
