/*
 * Holds one process-wide minimum log level and compares a message's level against it. The field is
 * volatile so a level set on one thread is seen by loggers on other threads.
 */
package cn.com.lorvatix.sdk.hke.util.log;

import android.util.Log;

/**
 * 日志配置：低于该级别（android.util.Log的级别常量）的日志不写入日志文件
 */
public class LogConfig {

    /**
     * Stays Log.ERROR until setLevel is called.
     */
    private static volatile int level = Log.ERROR;

    private LogConfig() {
    }

    /**
     * 设置日志级别
     *
     * @param level android.util.Log中的级别，如Log.ERROR
     */
    public static void setLevel(int level) {
        LogConfig.level = level;
    }

    /**
     * 获取日志级别
     *
     * @return 当前日志级别
     */
    public static int getLevel() {
        return level;
    }

    /**
     * 判断该级别的日志是否需要记录
     *
     * @param level 日志级别
     * @return 是否记录
     */
    public static boolean isLoggable(int level) {
        // The test is inclusive: with the default Log.ERROR, ERROR passes and WARN is dropped,
        // because Android's level constants rise with severity.
        return level >= LogConfig.level;
    }
}
