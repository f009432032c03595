package com.selrilia.security.simpleauth.simpleauth_connector.operation;

import com.selrilia.security.simpleauth.simpleauth_connector.exception.SACertException;
import com.selrilia.security.simpleauth.simpleauth_connector.exception.SAOperatorException;

import java.util.Date;

public interface SAOperation {
    String reg_client(String unregChallenge, String unregUserId, String appParam, String userInfo, String passcode, int authmode) throws SAOperatorException;

    String reg_init_client(String reg_init_data) throws SAOperatorException;

    String unreg_client(String unreg_init_data) throws SAOperatorException;

    String auth_init_client(String appParam, String passCode) throws SAOperatorException;

    String auth_client(String auth_init_server_data, String appParam, String alias) throws SAOperatorException;

    Date getCertExpireDate() throws SACertException;

    String getAppId();
}
