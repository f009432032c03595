/*
 * Declares no members; the private constructor prevents construction from outside the class.
 */
package com.evvavel.auth

class UtilityHolder private constructor()
