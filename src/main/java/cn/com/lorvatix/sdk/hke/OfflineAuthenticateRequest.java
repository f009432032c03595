/*
 * Queues device authentication: perform hands the server-signed JSON and this device's info to
 * ApiConnection.authenticate on the worker thread, and the resulting AuthenticateInfo goes to the
 * listener.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.AuthenticateInfo;

/**
 * 设备认证请求：离线验证服务端签名的认证信息
 */
class OfflineAuthenticateRequest extends Request<AuthenticateInfo> {

    private final String authenticateInfoJson;
    private final String deviceInfo;

    OfflineAuthenticateRequest(String authenticateInfoJson, String deviceInfo,
                               Response.Listener<AuthenticateInfo> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.authenticateInfoJson = authenticateInfoJson;
        this.deviceInfo = deviceInfo;
    }

    @Override
    AuthenticateInfo perform(ApiConnection connection) throws HKEException {
        return connection.authenticate(authenticateInfoJson, deviceInfo);
    }
}
