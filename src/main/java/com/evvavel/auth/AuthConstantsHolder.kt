/*
 * Declares a class that can't be constructed from outside, so only its empty companion object can
 * be reached.
 */
package com.evvavel.auth

class AuthConstantsHolder private constructor() {
    companion object
}
