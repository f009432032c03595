/*
 * A checked exception that carries an int code beside the usual message or cause. getEncryptData
 * throws it with one of the codes below, and SipDelegator passes getCode on to its result
 * callback.
 */
package com.lorvatix.mobile.log;

/**
 * Thrown by the secure edit texts when the input cannot be handed out encrypted. The code tells
 * the caller which step failed.
 */
public class CodeException extends Exception {
    /** No server random was given, so no key can be made for the input. */
    public static final int SERVER_RANDOM_EMPTY = 1001;
    /** The cipher type set on the edit text is not one the keyboard knows. */
    public static final int CIPHER_TYPE_UNSUPPORTED = 1002;
    /** The output value type set on the edit text is not one the keyboard knows. */
    public static final int OUTPUT_TYPE_UNSUPPORTED = 1003;
    /** Fewer characters were typed than the minimum length set on the edit text. */
    public static final int INPUT_TOO_SHORT = 1004;
    /** The platform cipher failed. */
    public static final int ENCRYPT_FAILED = 1005;

    /**
     * Set once by either constructor; callers branch on it rather than on the message text.
     */
    private final int code;

    public CodeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public CodeException(int code, Throwable cause) {
        super(cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
