package com.lorvatix.mobile.sipedit;

/**
 * Hears what happens in a SipEditText and its keyboard.
 */
public interface SipEditTextDelegator {
    /** The keyboard's finishing key was pressed; the keyboard has closed. */
    void afterClickDown(SipEditText editText);

    /** A character was typed or removed: the input's length, and its length without spaces. */
    void onTextChangeListener(int textLength, int lengthWithoutSpace);

    /** The keyboard, of the given height in pixels, is about to show. */
    void beforeKeyboardShow(SipEditText editText, int keyboardHeight);

    /** The keyboard, of the given height in pixels, has closed. */
    void afterKeyboardHidden(SipEditText editText, int keyboardHeight);
}
