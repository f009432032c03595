package com.lorvatix.mobile.sipedit.grid;

/**
 * Hears what happens in a GridSipEditText and its keyboard.
 */
public interface GridSipEditTextDelegator {
    /** The keyboard's finishing key was pressed before every cell was filled; the keyboard has closed. */
    void afterClickDown(GridSipEditText editText);

    /** The last cell was filled; the keyboard has closed. */
    void onInputComplete(GridSipEditText editText);

    /** The keyboard, of the given height in pixels, is about to show. */
    void beforeKeyboardShow(GridSipEditText editText, int keyboardHeight);

    /** The keyboard, of the given height in pixels, has closed. */
    void afterKeyboardHidden(GridSipEditText editText, int keyboardHeight);

    /** One cell was filled or emptied. */
    void onTextSizeChange(GridSipEditStateType state);
}
