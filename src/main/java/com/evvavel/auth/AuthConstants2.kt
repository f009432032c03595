/*
 * Holds an attempt limit and sixteen preference-name strings, each computed once when the object
 * is first used, by decode calls that alternate between AuthErrors and AuthStrings.
 */
package com.evvavel.auth

object AuthConstants2 {
    /**
     * Because this is a const, its value is copied into every use site at compile time, so callers
     * must be rebuilt after a change.
     */
    const val MAX_ATTEMPTS: Int = 4

    @JvmField
    val PREF_NAME_A: String = AuthErrors.decode("")
    @JvmField
    val PREF_NAME_B: String = AuthStrings.decode("")
    @JvmField
    val PREF_NAME_C: String = AuthErrors.decode("")
    @JvmField
    val PREF_NAME_D: String = AuthStrings.decode("")
    @JvmField
    val PREF_NAME_E: String = AuthErrors.decode("")
    @JvmField
    val PREF_NAME_F: String = AuthStrings.decode("")
    @JvmField
    val PREF_NAME_G: String = AuthErrors.decode("")
    @JvmField
    val PREF_NAME_H: String = AuthStrings.decode("")
    @JvmField
    val PREF_NAME_I: String = AuthErrors.decode("")
    @JvmField
    val PREF_NAME_J: String = AuthStrings.decode("")
    @JvmField
    val PREF_NAME_K: String = AuthErrors.decode("")
    @JvmField
    val PREF_NAME_L: String = AuthStrings.decode("")
    @JvmField
    val PREF_NAME_M: String = AuthErrors.decode("")
    @JvmField
    val PREF_NAME_N: String = AuthStrings.decode("")
    @JvmField
    val PREF_NAME_O: String = AuthErrors.decode("")
    @JvmField
    val PREF_NAME_P: String = AuthStrings.decode("")
}
