/*
 * Throws standard runtime exceptions when a state check or a null check fails;
 * HKEWithPasswordApi.getInstance uses checkState.
 */
package cn.com.lorvatix.sdk.hke.util;

/**
 * 参数及状态检查
 */
public class Preconditions {

    private Preconditions() {
    }

    /**
     * 检查状态
     *
     * @param expression 状态是否正确
     * @param message    状态不正确时的异常信息
     * @throws IllegalStateException expression为false时
     */
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * 检查参数不为null
     *
     * @param reference 参数
     * @param message   参数为null时的异常信息
     * @return 参数本身
     * @throws NullPointerException reference为null时
     */
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        // Returning the argument lets a check and an assignment share one expression.
        return reference;
    }
}
