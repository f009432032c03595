/*
 * Deprecated exception for an expired certificate; its code is always ERROR_CERTIFICATE_EXPIRED,
 * and only the message comes from the caller.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Constants;

/**
 * 表示当前证书过期
 */
@Deprecated
public class HKECertificateExpiredException extends HKEException {
    /**
     * 带错误信息的构造函数
     *
     * @param message 错误信息
     */
    public HKECertificateExpiredException(String message) {
        super(Constants.ERROR_CERTIFICATE_EXPIRED, message);
    }
}
