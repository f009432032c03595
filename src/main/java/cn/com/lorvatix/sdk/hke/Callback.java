package cn.com.lorvatix.sdk.hke;

/**
 * 请求结果回调，在主线程调用
 *
 * @param <T> 结果类型
 */
public interface Callback<T> {
    /**
     * 请求成功
     *
     * @param result 请求结果
     */
    void onResult(T result);

    /**
     * 请求失败
     *
     * @param e 失败原因
     */
    void onError(HKEException e);
}
