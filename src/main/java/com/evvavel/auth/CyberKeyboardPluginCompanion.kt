/*
 * An empty class with a private constructor, so it is never instantiated.
 */
package com.evvavel.auth

class CyberKeyboardPluginCompanion private constructor()
