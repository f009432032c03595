/*
 * Pairs the two strings a secure edit text hands out. Both are set once in the constructor and
 * returned unchanged, with no null check, so a caller gets back exactly what was passed in.
 */
package com.lorvatix.mobile.sipkeyboard;

/**
 * What a secure edit text hands out: the encrypted input and the encrypted random key that the
 * input was encrypted with. Only the holder of the server random can open the random key, and only
 * the random key opens the input.
 */
public class SipResult {
    private final String encryptInput;
    private final String encryptRandomNum;

    public SipResult(String encryptInput, String encryptRandomNum) {
        this.encryptInput = encryptInput;
        this.encryptRandomNum = encryptRandomNum;
    }

    public String getEncryptInput() {
        return encryptInput;
    }

    public String getEncryptRandomNum() {
        return encryptRandomNum;
    }
}
