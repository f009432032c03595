/*
 * Carries the outcome of device authentication, fixed at construction: the pin state, the server
 * random that the password keyboard uses, and the device's certificates.
 */
package cn.com.lorvatix.sdk.hke.data;

import java.util.List;

/**
 * 设备认证结果
 */
public class AuthenticateInfo {

    /** 未设置密码 */
    public static final int PIN_STATE_NOT_SET = 0;
    /** 已设置密码，本次未验证 */
    public static final int PIN_STATE_SET = 1;
    /** 密码已验证 */
    public static final int PIN_STATE_VERIFIED = 2;
    /** 密码已锁定 */
    public static final int PIN_STATE_LOCKED = 3;

    /**
     * Not range-checked, so values outside PIN_STATE_NOT_SET to PIN_STATE_LOCKED (0 to 3) pass
     * through unchanged.
     */
    private final int pinState;
    private final String pinServerRandom;
    private final List<CFCACertificate> certificates;

    /**
     * @param pinState        密码状态，PIN_STATE_*之一
     * @param pinServerRandom 服务端随机数，密码键盘用它加密密码
     * @param certificates    本设备持有的证书
     */
    public AuthenticateInfo(int pinState, String pinServerRandom, List<CFCACertificate> certificates) {
        this.pinState = pinState;
        this.pinServerRandom = pinServerRandom;
        // The list is stored and later returned as the same reference, not as a copy.
        this.certificates = certificates;
    }

    /**
     * 获取密码状态
     *
     * @return PIN_STATE_*之一
     */
    public int getPinState() {
        return pinState;
    }

    /**
     * 获取服务端随机数
     *
     * @return 服务端随机数
     */
    public String getPinServerRandom() {
        return pinServerRandom;
    }

    /**
     * 获取本设备持有的证书，无证书时为空列表
     *
     * @return 证书列表
     */
    public List<CFCACertificate> getCertificates() {
        return certificates;
    }
}
