/*
 * Static string helpers: normalize maps null to an empty string and trims, while isEmpty counts
 * only null or zero length as empty.
 */
package cn.com.lorvatix.sdk.hke.util;

/**
 * 字符串工具
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * 规范化字符串：null视为空串，并去掉首尾空白
     *
     * @param value 字符串
     * @return 规范化后的字符串，不为null
     */
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * 判断字符串是否为null或空串
     *
     * @param value 字符串
     * @return 是否为空
     */
    public static boolean isEmpty(String value) {
        // Whitespace counts as content here, so "  " is not empty, although normalize("  ") would
        // make it so.
        return value == null || value.length() == 0;
    }
}
