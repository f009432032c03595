package cn.com.lorvatix.sdk.hke;

/**
 * HKE服务种类
 */
public enum HKEServiceType {
    /** 商用服务 */
    PRODUCT,
    /** 测试服务 */
    TEST,
    /** 调试服务，地址由HKEApi.setDebugServerAddress设置 */
    DEBUG
}
