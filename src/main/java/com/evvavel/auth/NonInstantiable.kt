/*
 * Has only a private constructor, so outside code cannot create instances.
 */
package com.evvavel.auth

class NonInstantiable private constructor()
