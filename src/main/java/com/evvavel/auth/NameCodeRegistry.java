/*
 * Shares one static name-to-integer-code map; the class cannot be instantiated.
 */
package com.evvavel.auth;

import java.util.HashMap;

public class NameCodeRegistry {
    private NameCodeRegistry() {
    }

    public static final HashMap<String, Integer> codesByName = new HashMap<String, Integer>(0);
}
