/*
 * Maps the SDK's integer error codes to a Chinese and an English message. One process-wide
 * language setting chooses which message is returned, and codes without an entry get a generic
 * message that contains the code in hex.
 */
package cn.com.lorvatix.sdk.hke.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 错误码及其错误信息（中文、英文）
 */
public class Constants {

    /** 中文错误信息 */
    public static final int LANGUAGE_CHINESE = 0;
    /** 英文错误信息 */
    public static final int LANGUAGE_ENGLISH = 1;

    public static final int ERROR_INVALID_PARAMETER = 0x10010001;
    public static final int ERROR_NETWORK = 0x10010002;
    public static final int ERROR_SERVER_RESPONSE = 0x10010003;
    public static final int ERROR_INTERNAL = 0x10010004;
    public static final int ERROR_PASSWORD_INVALID = 0x1001000a;
    public static final int ERROR_PASSWORD_LOCKED = 0x1001000b;
    public static final int ERROR_FINGERPRINT_CHANGED = 0x100a0002;
    public static final int ERROR_CERTIFICATE_EXPIRED = 0x100b1001;
    public static final int ERROR_CERTIFICATE_NOT_FOUND = 0x100b1002;
    public static final int ERROR_SIGNATURE_INVALID = 0x100b1003;
    public static final int ERROR_ENVELOPE = 0x100b1004;
    public static final int ERROR_DEVICE_MISMATCH = 0x100b1005;

    /**
     * Each array holds the Chinese text at index 0 and the English text at index 1, matching the
     * index chosen in getErrorMessage.
     */
    private static final Map<Integer, String[]> MESSAGES = new HashMap<>();

    static {
        MESSAGES.put(ERROR_INVALID_PARAMETER, new String[]{"参数不合法", "Invalid parameter"});
        MESSAGES.put(ERROR_NETWORK, new String[]{"网络连接失败", "Network connection failed"});
        MESSAGES.put(ERROR_SERVER_RESPONSE, new String[]{"服务端响应异常", "Invalid server response"});
        MESSAGES.put(ERROR_INTERNAL, new String[]{"SDK内部错误", "Internal error"});
        MESSAGES.put(ERROR_PASSWORD_INVALID, new String[]{"密码错误", "Password invalid"});
        MESSAGES.put(ERROR_PASSWORD_LOCKED, new String[]{"密码已锁定", "Password locked"});
        MESSAGES.put(ERROR_FINGERPRINT_CHANGED, new String[]{"指纹信息已变更", "Fingerprint security changed"});
        MESSAGES.put(ERROR_CERTIFICATE_EXPIRED, new String[]{"证书已过期", "Certificate expired"});
        MESSAGES.put(ERROR_CERTIFICATE_NOT_FOUND, new String[]{"未找到证书", "Certificate not found"});
        MESSAGES.put(ERROR_SIGNATURE_INVALID, new String[]{"签名验证失败", "Signature verification failed"});
        MESSAGES.put(ERROR_ENVELOPE, new String[]{"数字信封解密失败", "Envelope could not be decrypted"});
        MESSAGES.put(ERROR_DEVICE_MISMATCH, new String[]{"认证信息与设备不符", "Authentication info does not belong to this device"});
    }

    /**
     * Volatile so that a language set on one thread is seen by getErrorMessage on other threads.
     */
    private static volatile int language = LANGUAGE_CHINESE;

    private Constants() {
    }

    /**
     * 设置错误信息的语言
     *
     * @param language LANGUAGE_CHINESE或LANGUAGE_ENGLISH，其他值按中文处理
     */
    public static void setLanguage(int language) {
        // The value is stored unchecked; the fallback to Chinese happens only when a message is
        // looked up.
        Constants.language = language;
    }

    /**
     * 获取错误码对应的错误信息
     *
     * @param errorCode 错误码
     * @return 当前语言的错误信息
     */
    public static String getErrorMessage(int errorCode) {
        // For example, with LANGUAGE_ENGLISH set, ERROR_PASSWORD_INVALID gives index 1 and
        // "Password invalid"; a stored language of 5 gives index 0.
        int index = language == LANGUAGE_ENGLISH ? 1 : 0;
        String[] messages = MESSAGES.get(errorCode);
        if (messages == null) {
            // Zero-padded to eight hex digits, so an unmapped code 0x123 reads "Unknown error
            // 0x00000123" in English.
            String code = String.format(Locale.ROOT, "0x%08x", errorCode);
            return index == 1 ? "Unknown error " + code : "未知错误 " + code;
        }
        // The map is filled only in the static initializer, so these reads need no locking.
        return messages[index];
    }
}
