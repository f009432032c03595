/*
 * Maps key codes to the text drawn on a key, and sorts codes into the groups used for shuffling
 * and previews. Negative codes are the function keys, 10 and 32 reuse the ASCII newline and space
 * values, and any other code is a printable ASCII character that labels itself.
 */
package com.lorvatix.mobile.sipkeyboard;

/**
 * Key codes and the text a key shows for its code. Printable codes show their own character;
 * shift, delete and space show the labels and image of KeyboardResources instead.
 */
final class KeyLabels {
    static final int CODE_SHIFT = -1;
    /** Switches the letter keyboard to the symbol keyboard. */
    static final int CODE_TO_SYMBOL = -2;
    static final int CODE_DELETE = -3;
    /** Switches the symbol keyboard back to the letter keyboard. */
    static final int CODE_TO_LETTER = -4;
    /** Finishes the input and closes the keyboard. */
    static final int CODE_DONE = 10;
    static final int CODE_SPACE = 32;

    private KeyLabels() {
    }

    /**
     * Shift, delete and space get a blank label so the caller can supply its own. For example, 'q'
     * (113) gives "q" and -2 gives "#+=".
     */
    static String labelFor(int code) {
        switch (code) {
            case CODE_TO_SYMBOL:
                return "#+=";
            case CODE_TO_LETTER:
                return "ABC";
            case CODE_DONE:
                return "OK";
            case CODE_SHIFT:
            case CODE_DELETE:
            case CODE_SPACE:
                return "";
            default:
                return String.valueOf((char) code);
        }
    }

    /** Letters, digits and symbols: the keys that type a character other than space. */
    static boolean isCharacter(int code) {
        // Covers printable ASCII above space, 33 to 126, so space, done (10) and every negative
        // function code are left out.
        return code > CODE_SPACE && code < 127;
    }

    static boolean isDigit(int code) {
        return code >= '0' && code <= '9';
    }
}
