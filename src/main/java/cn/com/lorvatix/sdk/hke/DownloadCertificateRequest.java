/*
 * Queues a device certificate download: perform forwards the optional pin to
 * ApiConnection.downloadCertificate on the worker thread, and the resulting certificate goes to
 * the listener.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.data.CFCACertificate;

/**
 * 下载设备证书请求
 */
class DownloadCertificateRequest extends Request<CFCACertificate> {

    private final String pin;

    /**
     * 不给密码下载：用本连接设置过的密码，未设置过则不设密码
     */
    DownloadCertificateRequest(Response.Listener<CFCACertificate> listener, Response.ErrorListener errorListener) {
        // Delegates with a null pin, which ApiConnection treats as the password already set on
        // this connection.
        this(null, listener, errorListener);
    }

    /**
     * @param pin 密码：未设置过密码时设为该密码，否则须与之相符
     */
    DownloadCertificateRequest(String pin, Response.Listener<CFCACertificate> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.pin = pin;
    }

    @Override
    CFCACertificate perform(ApiConnection connection) throws HKEException {
        return connection.downloadCertificate(pin);
    }
}
