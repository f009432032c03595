package cn.com.lorvatix.sdk.hke;

/**
 * HKESdk 操作异常
 */
public class HKEException extends Exception {
    private int errorCode;
    /**
     * Stays 0 unless setNetworkTimeMs is called, which only code in this package can do.
     */
    private long networkTimeMs;

    /**
     * 带错误码和错误信息的构造函数
     *
     * @param errorCode 错误码
     * @param message   错误信息
     */
    public HKEException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * 带错误码和异常的构造函数
     *
     * @param errorCode  错误码
     * @param throwable Throwable实例
     */
    public HKEException(int errorCode, Throwable throwable) {
        // The message comes from the wrapped throwable; the error code is still stored separately.
        super(throwable);
        this.errorCode = errorCode;
    }

    void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    /**
     * 获取错误码
     *
     * @return int值
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 获取当前调用的网络时间，单位：毫秒，未设置时为0
     *
     * @return 当前的网络时间
     */
    public long getNetworkTimeMs() {
        return networkTimeMs;
    }
}
