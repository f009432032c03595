/*
 * Signals a change in the system's fingerprint security, with code ERROR_FINGERPRINT_CHANGED and
 * the message Constants gives for it.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Constants;

/**
 * 表示指纹相关的系统安全性发生变化
 */
public class FingerprintSecurityException extends HKEException {
    public FingerprintSecurityException() {
        super(Constants.ERROR_FINGERPRINT_CHANGED, Constants.getErrorMessage(Constants.ERROR_FINGERPRINT_CHANGED));
    }
}
