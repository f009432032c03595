/*
 * Process-wide singleton holding mutable flags for offline mode, syncing, log level and telemetry,
 * fixed timeouts in milliseconds, and sixteen strings computed once by decode calls at first
 * access.
 */
package com.evvavel.auth

/**
 * Configuration flags and runtime settings.
 */
object AppSettings {
    /**
     * Starts false; offlineMode's public setter lets any caller change it, with no
     * synchronization.
     */
    private var _offlineMode = false
    var offlineMode: Boolean
        get() = _offlineMode
        set(value) { _offlineMode = value }

    var autoSync = true
    private var _logLevel = 0
    var logLevel: Int get() = _logLevel
        set(value) { _logLevel = value }

    var telemetryEnabled = true

    /**
     * This is an Int while the other two timeouts are Long, so mixing them needs conversion; 40000
     * ms is 40 seconds.
     */
    const val shortTimeoutMs = 40000
    const val mediumTimeoutMs = 100000L
    const val longTimeoutMs = 600000L

    /**
     * These run in declaration order during object initialization, so if any decode call throws,
     * the first access to AppSettings fails.
     */
    val stringConst1 = AuthStrings.decode("")
    val stringConst2 = ErrorStrings.decode("")
    val stringConst3 = AuthStrings.decode("")
    val stringConst4 = ErrorStrings.decode("")
    val stringConst5 = AuthStrings.decode("")
    val stringConst6 = ErrorStrings.decode("")
    val stringConst7 = AuthStrings.decode("")
    val stringConst8 = ErrorStrings.decode("")
    val stringConst9 = AuthStrings.decode("")
    val stringConst10 = ErrorStrings.decode("")
    val stringConst11 = AuthStrings.decode("")
    val stringConst12 = ErrorStrings.decode("")
    val stringConst13 = AuthStrings.decode("")
    val stringConst14 = ErrorStrings.decode("")
    val stringConst15 = AuthStrings.decode("")
    val stringConst16 = ErrorStrings.decode("")
}
