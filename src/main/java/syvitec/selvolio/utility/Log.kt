/*
 * Each log level is passed to android.util.Log under the given tag, but only while
 * HybridConfig.loggable is true, and otherwise the message is dropped.
 */
package syvitec.selvolio.utility

import syvitec.selvolio.hybridconfig.HybridConfig

internal class Log {
    companion object {
        /**
         * Callers still build the message string before this flag is checked, even when logging is
         * off.
         */
        fun d(tag: String, value: String) {
            if (HybridConfig.loggable) android.util.Log.d(tag, value)
        }

        fun v(tag: String, value: String) {
            if (HybridConfig.loggable) android.util.Log.v(tag, value)
        }

        fun e(tag: String, value: String) {
            if (HybridConfig.loggable) android.util.Log.e(tag, value)
        }

        fun i(tag: String, value: String) {
            if (HybridConfig.loggable) android.util.Log.i(tag, value)
        }

        fun w(tag: String, value: String) {
            if (HybridConfig.loggable) android.util.Log.w(tag, value)
        }
    }
}
