/*
 * Holds the two listener interfaces that RequestQueue calls on the main thread with a request's
 * result or failure.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * 请求的结果监听
 */
public class Response {

    private Response() {
    }

    /**
     * 请求成功的监听
     *
     * @param <T> 结果类型
     */
    public interface Listener<T> {
        void onResponse(T response);
    }

    /**
     * 请求失败的监听
     */
    public interface ErrorListener {
        void onErrorResponse(HKEException e);
    }
}
