/*
 * Reports a rejected password with code ERROR_PASSWORD_INVALID and the caller's message, plus a
 * retry count that stays 0 until setLeftPasswordRetryTime is called and is read back through
 * getLeftPasswordRetryIime.
 */
package cn.com.lorvatix.sdk.hke;

import cn.com.lorvatix.sdk.hke.util.Constants;

/**
 * 填写的密码无效
 */
public class HKEPasswordInvalidException extends HKEException {
    private int leftPasswordRetryTime;

    /**
     * 带错误信息的构造函数
     *
     * @param message 错误信息
     */
    public HKEPasswordInvalidException(String message) {
        super(Constants.ERROR_PASSWORD_INVALID, message);
    }

    /**
     * 获取当前密码剩余重试次数
     *
     * @return 剩余重试次数
     */
    public int getLeftPasswordRetryIime() {
        return leftPasswordRetryTime;
    }

    /**
     * 设置当前密码剩余重试次数
     *
     * @param leftPasswordRetryTime 剩余重试次数
     */
    public void setLeftPasswordRetryTime(int leftPasswordRetryTime) {
        this.leftPasswordRetryTime = leftPasswordRetryTime;
    }
}
