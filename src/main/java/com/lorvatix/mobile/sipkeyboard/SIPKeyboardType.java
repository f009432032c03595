/*
 * Selects both the key tables and the height of a SipKeyboardView; the view itself switches
 * between the letter and symbol values.
 */
package com.lorvatix.mobile.sipkeyboard;

/**
 * The key sets the secure keyboard can show. QWERT_KEYBOARD and SYMBOL_KEYBOARD switch to each other
 * from their mode keys; the three numeric pads stand alone.
 */
public enum SIPKeyboardType {
    NUMBER_KEYBOARD,
    QWERT_KEYBOARD,
    SYMBOL_KEYBOARD,
    NUMBER_DECIMAL_KEYBOARD,
    IDENTITY_KEYBOARD
}
