package com.evvavel.auth

/**
 * Passes the string to the wrapped callback when the flag is set, otherwise passes null.
 */
class OptionalStringCallback(private val callback: (String?) -> Unit) : (Boolean, String?) -> Unit {

    override fun invoke(established: Boolean, type: String?) {
        invokeCallback(established, type)
    }

    fun invokeCallback(established: Boolean, value: String?) {
        if (established) {
            callback(value)
        } else {
            callback(null)
        }
    }
}
