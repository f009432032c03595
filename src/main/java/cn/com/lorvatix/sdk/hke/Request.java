/*
 * Base of every queued operation. Subclasses capture their arguments in the constructor and
 * implement perform. RequestQueue calls perform on its worker thread, then posts deliverResponse
 * or deliverError to the main thread unless the request was canceled first.
 */
package cn.com.lorvatix.sdk.hke;

/**
 * RequestQueue中的请求：在工作线程通过ApiConnection执行，结果交给监听
 *
 * @param <T> 结果类型
 */
abstract class Request<T> {

    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    /**
     * Both fields are volatile because they are written and read from different threads.
     */
    private volatile Object tag;
    private volatile boolean canceled;

    Request(Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * 设置标记，RequestQueue.cancel按标记取消请求
     *
     * @param tag 标记
     * @return 本请求
     */
    public Request<T> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    Object getTag() {
        return tag;
    }

    /**
     * 取消后不再执行，已执行的结果也不再交给监听
     */
    void cancel() {
        canceled = true;
    }

    boolean isCanceled() {
        return canceled;
    }

    /**
     * 在工作线程执行请求
     *
     * @param connection 连接
     * @return 请求结果
     * @throws HKEException 请求失败
     */
    abstract T perform(ApiConnection connection) throws HKEException;

    void deliverResponse(T response) {
        // Listeners are called without a null check, so a request must be built with both.
        listener.onResponse(response);
    }

    void deliverError(HKEException e) {
        errorListener.onErrorResponse(e);
    }
}
